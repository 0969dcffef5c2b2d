/*
 * Holds the data-source alias and database type for each thread. A thread sees only the values it
 * set itself, and they stay until that thread replaces them.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.datasource.util.DbUtil;

/**
 * 当前线程的数据源别名与数据库类型
 */
public class DbContextHolder {

	private static final ThreadLocal<String> DS_ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	/**
	 * 切换到默认数据源
	 */
	public static void setDefaultDataSource() {
		// Uses the bean named by DataSourceUtil together with the configured type.
		setDataSource(DataSourceUtil.getDefaultDsAlias(), DbUtil.getCurDBtype());
	}

	public static void setDataSource(String dsAlias, String dbType) {
		DS_ALIAS.set(dsAlias);
		DB_TYPE.set(dbType);
	}

}
