/*
 * Tenant helpers that read the tenant switch and provider id from application settings and forward
 * schema and alias lookups to a lazily found SpiTenantService. TenantContext uses TenantSchemaUtil
 * to find the current tenant's data source.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;

import java.util.ServiceLoader;

/**
 * 多租户工具类
 */
public class TenantUtil {

	private static volatile SpiTenantService spiTenantService;

	/**
	 * 是否启用多租户
	 */
	public static boolean isTenantEnabled() {
		return AppUtil.getProperty("app.tenant.enabled", Boolean.class, false);
	}

	/**
	 * 服务提供者ID，即应用名称
	 */
	public static String getProviderId() {
		return AppUtil.getApplicationName();
	}

	/**
	 * ServiceLoader加载的租户接口，非默认实现优先
	 */
	private static SpiTenantService getSpiTenantService() {
		// When no implementation is found the field stays null, so the lookup repeats on each call
		// and the delegating methods throw NullPointerException.
		if (spiTenantService == null) {
			SpiTenantService found = null;
			for (SpiTenantService service : ServiceLoader.load(SpiTenantService.class)) {
				// A non-default service replaces any earlier pick, so for default D followed by
				// non-default A and B, B wins. If all are default, the first one is kept.
				if (found == null || !service.isDefault()) {
					found = service;
				}
			}
			spiTenantService = found;
		}
		return spiTenantService;
	}

	/**
	 * 租户DML语句
	 */
	public static class TenantSchemaDmlUtil {

		public static String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql) {
			return getSpiTenantService().getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql);
		}

	}

	/**
	 * 租户空间
	 */
	public static class TenantSchemaUtil {

		public static String getRealDsAlias(String tenantId, String providerId) {
			return getSpiTenantService().getDsAlias(tenantId, providerId);
		}

	}

}
