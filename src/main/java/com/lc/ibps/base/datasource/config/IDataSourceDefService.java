package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

/**
 * 数据源定义服务
 */
public interface IDataSourceDefService {

	/**
	 * 根据配置创建数据源
	 */
	DataSource createDataSource(DataSourceVo vo);

}
