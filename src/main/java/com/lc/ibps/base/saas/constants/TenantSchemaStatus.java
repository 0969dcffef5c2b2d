/*
 * Tenant schema states, exposed by constant name.
 */
package com.lc.ibps.base.saas.constants;

/**
 * 租户空间状态
 */
public enum TenantSchemaStatus {

	// 已创建
	CREATED;

	public String getValue() {
		return name();
	}

}
