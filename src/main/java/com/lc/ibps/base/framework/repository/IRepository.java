package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;

/**
 * 资源仓储
 */
@SuppressWarnings("rawtypes")
public interface IRepository {

	/**
	 * 之后的查询绕过缓存
	 */
	void setSkipCache();

	/**
	 * 恢复使用缓存
	 */
	void removeSkipCache();

	/**
	 * 根据主键查询，不存在时返回null
	 */
	Object get(String id);

	/**
	 * 根据条件查询
	 */
	List query(QueryFilter queryFilter);

}
