package com.lc.ibps.api.base.query;

/**
 * 查询过滤器
 */
public interface QueryFilter {

	/**
	 * 是否有过滤条件
	 */
	boolean hasFilter();

}
