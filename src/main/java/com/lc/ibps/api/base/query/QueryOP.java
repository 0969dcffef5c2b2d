package com.lc.ibps.api.base.query;

/**
 * 查询操作符
 */
public enum QueryOP {

	// 等于
	EQUAL,
	// 在列表中
	INSTEAD_IN

}
