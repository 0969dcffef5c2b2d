/*
 * Gives the classpath SQL script directories for each database type, and adjusts validation
 * queries for Oracle.
 */
package com.lc.ibps.base.datasource.constants;

/**
 * 数据库常量
 */
public class DbConstant {

	/**
	 * 自动初始化建表SQL目录
	 */
	public static String getDirAutoDDLSQL(String dbType) {
		return "sql/auto/" + dbType + "/ddl";
	}

	/**
	 * 自动初始化数据SQL目录
	 */
	public static String getDirAutoDMLSQL(String dbType) {
		return "sql/auto/" + dbType + "/dml";
	}

	/**
	 * 升级建表SQL目录
	 */
	public static String getDirAutoUpgradeDDLSQL(String dbType) {
		return "sql/upgrade/" + dbType + "/ddl";
	}

	/**
	 * 升级数据SQL目录
	 */
	public static String getDirAutoUpgradeDMLSQL(String dbType) {
		return "sql/upgrade/" + dbType + "/dml";
	}

	/**
	 * 数据库类型对应的连接验证SQL，oracle需要from dual
	 */
	public static String getValidationQuerySQL(String dbType, String validationQuery) {
		// The type match ignores case. "select 1" becomes "select 1 FROM DUAL" while "SELECT 1
		// FROM DUAL" is left unchanged, and for oracle validationQuery must not be null.
		if ("oracle".equalsIgnoreCase(dbType) && !validationQuery.toLowerCase().contains(" from ")) {
			return validationQuery + " FROM DUAL";
		}
		return validationQuery;
	}

}
