/*
 * Looks up tenant records as maps, using a local or remote query service depending on whether the
 * running application is listed among the local tenant providers. get first reuses the tenant held
 * in TenantContext when its id matches. Otherwise it queries the service and rejects a tenant
 * whose authentication-provider schema entry is missing, not created, or has a blank schema name.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 租户查询工具类
 */
public class TenantQueryUtil {

	// 根据租户id查询租户对象map
	public static Map<String, Object> get(String id) {
		Map<String, Object> map = null;
		// With tenancy off, or for the reserved id "-999", no lookup happens and null is returned.
		if (TenantUtil.isTenantEnabled() && ! "-999".equals(id)) {
			Object tenantObj = TenantContext.getTenant();
			//租户为空的话，通过查询服务读取
			if(JacksonUtil.isNotEmpty(tenantObj)){
				// Round-trips the context tenant through JSON so any object type becomes a plain
				// map before the ids are compared.
				Map po = JacksonUtil.getDTO(JacksonUtil.toJsonString(tenantObj), Map.class);
				//如果是当前租户，返回
				if(id.equals(po.get("id"))) {
					return po;
				}
			}
			// 根据id查询租户对象信息
			ITenantQueryService tenantQueryService = getQuery();
			map = tenantQueryService.get(id);
			// An empty query result skips the schema check and is returned as is.
			if(BeanUtils.isNotEmpty(map)) {
				List<Map<String, Object>> saasTenantSchemaPos = ((List<Map<String, Object>>)map.get("saasTenantSchemaPos"));
				// Schema entries are matched to this provider id case-insensitively, and only the
				// first match is kept.
				String oauthProviderId = AppUtil.getProperty("app.oauth2server.id", "ibps-oauthserver-provider");
				Map<String,Object> oauthSaasTenantSchemaPo=null;
				for(Map<String,Object> saasTenantSchemaPo:saasTenantSchemaPos){
					String providerId = String.valueOf(saasTenantSchemaPo.get("providerId"));
					if (oauthProviderId.equalsIgnoreCase(providerId)) {
						oauthSaasTenantSchemaPo = saasTenantSchemaPo;
						break;
					}
				}
				// 认证服务的租户空间必须已创建且schema不为空
				if (BeanUtils.isEmpty(oauthSaasTenantSchemaPo)
						|| !(TenantSchemaStatus.CREATED.getValue().equals(oauthSaasTenantSchemaPo.get("schemaStatus")))
						|| BeanUtils.isEmpty(oauthSaasTenantSchemaPo.get("schema"))
						|| StringUtil.isBlank(oauthSaasTenantSchemaPo.get("schema").toString())) {
					throw new BaseException("租户空间未创建！");
				}
			}
		}
		return map;
	}

	// 查询所有已通过的租户
	public static List<Map> findAllPassed() {
		ITenantQueryService tenantQueryService = getQuery();
		return tenantQueryService.findAllPassed();
	}


	public static ITenantQueryService getQuery() {
		// Defaults to the remote service, which is replaced by the local one below when this
		// application is a listed tenant provider.
		ITenantQueryService tenantGetService = (ITenantQueryService) AppUtil.getBean("remoteTenantQueryService");
		String providerIdsStr = AppUtil.getProperty("app.tenant.local.ids", "ibps-oauthserver-provider,ibps-platform-provider");
		// 取得本项目中保存租户的程序，（支持多个）
		String[] providerIdsArr = providerIdsStr.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		// 当前项目名
		String currentProviderId = AppUtil.getApplicationName();
		// 如果是当前项目，空间等操作在本项目进行
		if(providerIdsList.contains(currentProviderId)) {
			tenantGetService = (ITenantQueryService) AppUtil.getBean("localTenantQueryService");
		}
		return tenantGetService;
	}
}
