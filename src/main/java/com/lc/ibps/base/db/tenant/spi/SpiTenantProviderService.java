package com.lc.ibps.base.db.tenant.spi;

import java.util.List;
import java.util.Map;

/**
 * 多租户服务提供者接口（SPI）
 */
public interface SpiTenantProviderService {

	/**
	 * 是否为默认实现，非默认实现优先
	 */
	boolean isDefault();

	/**
	 * 加载服务提供者
	 */
	List<Map<String, String>> loadProviders();

}
