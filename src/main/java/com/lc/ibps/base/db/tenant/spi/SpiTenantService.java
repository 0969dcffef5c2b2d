/*
 * Plug-in contract for tenant-specific data access, looked up through ServiceLoader by TenantUtil.
 * It resolves a tenant's schema, schema name and data-source alias, and rewrites DDL or DML
 * scripts for a tenant identified by id or by name. Optional OperatorParamter arguments carry
 * alias-to-schema pairs, and TenantUtil passes none.
 */
package com.lc.ibps.base.db.tenant.spi;

import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 多租户租户接口（SPI）
 */
public interface SpiTenantService {

	/**
	 * 是否为默认实现，非默认实现优先
	 */
	boolean isDefault();

	String getDbType();

	String getSchema(String tenantId, OperatorParamter... paramters);

	String getSchemaName(String tenantId, String providerId, OperatorParamter... paramters);

	String getDsAlias(String tenantId, String providerId, OperatorParamter... paramters);

	String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);

}
