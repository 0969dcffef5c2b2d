/*
 * Fallback tenant service that applies no tenant separation: it reports itself as the default,
 * returns empty strings for database type, schema and data source alias, and hands every SQL
 * statement back unchanged.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * <pre>
 * 描述：默认多租户租户接口实现类
 * </pre>
 */
public class DefaultSpiTenantService implements SpiTenantService {

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public String getDbType() {
		return "";
	}

	/**
	 * 得到租户的schema
	 * @param tenantId 租户ID
	 * @return 空字符串
	 */
	@Override
	public String getSchema(String tenantId, OperatorParamter... paramters) {
		return "";
	}

	@Override
	public String getSchemaName(String tenantId, String providerId, OperatorParamter... paramters) {
		// Returns the same empty result whatever tenantId or providerId is passed.
		return "";
	}

	@Override
	public String getDsAlias(String tenantId, String providerId, OperatorParamter... paramters) {
		return "";
	}

	@Override
	public String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		// The source SQL is returned as given, so DDL runs with no tenant schema rewriting, and a
		// null sourceSql comes back null.
		return sourceSql;
	}

	@Override
	public String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		return sourceSql;
	}

	@Override
	public String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return sourceSql;
	}

	@Override
	public String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return sourceSql;
	}
}
