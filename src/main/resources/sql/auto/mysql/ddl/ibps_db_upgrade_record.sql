-- 数据库升级记录
CREATE TABLE ibps_db_upgrade_record (
	sha256_ VARCHAR(64) NOT NULL COMMENT '脚本sha256',
	create_time_ DATETIME NOT NULL COMMENT '执行时间',
	cause_ LONGTEXT COMMENT '失败原因',
	PRIMARY KEY (sha256_)
) COMMENT='数据库升级记录';
