/*
 * Names the Spring bean that holds the default data source.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 数据源工具类
 */
public class DataSourceUtil {

	/**
	 * 默认数据源的bean名称
	 */
	public static String getDefaultDsAlias() {
		return "dataSource";
	}

}
