/*
 * Builds a HikariCP pooled DataSource from a DataSourceVo. It uses the alias as the pool name and
 * passes the driver, URL and credentials through as given.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

/**
 * 数据源定义服务：HikariCP连接池
 */
public class DataSourceDefService implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo vo) {
		HikariConfig config = new HikariConfig();
		config.setPoolName(vo.getAlias());
		config.setDriverClassName(vo.getDriverName());
		config.setJdbcUrl(vo.getDriverUrl());
		config.setUsername(vo.getUserName());
		config.setPassword(vo.getPassword());
		// The test query comes from the variables map under validationQuery, and null is passed
		// when that key is absent.
		config.setConnectionTestQuery((String) vo.getVariables().get("validationQuery"));
		return new HikariDataSource(config);
	}

}
