package com.lc.ibps.base.db.tenant.service;

import java.util.List;
import java.util.Map;

/**
 * 租户查询服务
 */
public interface ITenantQueryService {

	/**
	 * 根据租户id查询租户
	 */
	Map<String, Object> get(String id);

	/**
	 * 查询所有已通过的租户
	 */
	List<Map> findAllPassed();

}
