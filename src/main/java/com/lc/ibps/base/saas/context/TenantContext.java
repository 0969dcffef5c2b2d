/*
 * Holds a tenant id, a tenant object and an ignore flag for each thread. While ignored, both
 * getters return null but the stored values are kept, so clearIgnore brings them back. The current
 * id and the provider id select the tenant's data-source alias through TenantUtil.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 当前线程的租户上下文
 * <pre>
 * 忽略租户时（ignore），不使用任何租户
 * </pre>
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<Object> TENANT = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE = new ThreadLocal<>();

	public static String getCurrentTenantId() {
		// For example, after setCurrentTenantId("t1") and ignore() this returns null, and after
		// clearIgnore() it returns "t1".
		return isIgnore() ? null : TENANT_ID.get();
	}

	public static void setCurrentTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static Object getTenant() {
		return isIgnore() ? null : TENANT.get();
	}

	public static void setTenant(Object tenant) {
		TENANT.set(tenant);
	}

	public static void ignore() {
		IGNORE.set(true);
	}

	public static void clearIgnore() {
		IGNORE.remove();
	}

	private static boolean isIgnore() {
		return Boolean.TRUE.equals(IGNORE.get());
	}

	/**
	 * 当前租户的数据源别名
	 */
	public static String getTenantDsAlias() {
		return TenantUtil.TenantSchemaUtil.getRealDsAlias(getCurrentTenantId(), TenantUtil.getProviderId());
	}

}
