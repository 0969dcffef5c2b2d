/*
 * Resolves the database type from application properties through AppUtil.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 数据库工具类
 */
public class DbUtil {

	/**
	 * 当前数据库类型，默认mysql
	 */
	public static String getCurDBtype() {
		return AppUtil.getProperty("db.dbType", "mysql");
	}

}
