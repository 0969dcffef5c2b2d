package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * 并发集合管理器
 */
public interface IConcurrentCollectionManager {

	/**
	 * 取得key对应的共享Map，相同key返回同一个Map
	 */
	Map<String, Long> getMap(String key);

}
