/*
 * Two ways of joining conditions, AND and OR, whose names are also the SQL keywords.
 */
package com.lc.ibps.api.base.query;

/**
 * 条件关系
 */
public enum FieldRelation {

	AND, OR;

	/**
	 * SQL关键字
	 */
	public String value() {
		return name();
	}

}
