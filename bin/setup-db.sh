#!/usr/bin/env bash
# 安装并启动MariaDB，创建示例与测试使用的数据库和用户（可重复执行）
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS ibps_example;
CREATE USER IF NOT EXISTS 'ibps'@'localhost' IDENTIFIED BY 'ibps';
GRANT ALL PRIVILEGES ON `ibps%`.* TO 'ibps'@'localhost';
SQL
