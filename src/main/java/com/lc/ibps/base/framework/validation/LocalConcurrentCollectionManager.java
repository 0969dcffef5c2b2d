/*
 * Keeps per-key maps of Long values in this JVM's memory. computeIfAbsent creates a key's map
 * once, atomically, and later calls return that same instance.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地内存的并发集合管理器
 */
public class LocalConcurrentCollectionManager implements IConcurrentCollectionManager {

	private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<>();

	@Override
	public Map<String, Long> getMap(String key) {
		return maps.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
	}

}
