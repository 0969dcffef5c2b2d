package com.lc.ibps.base.framework.table;

/**
 * 表元数据接口
 */
public interface ITableMeta {

	/**
	 * 默认数据库中是否没有表
	 */
	boolean isEmpty();

}
