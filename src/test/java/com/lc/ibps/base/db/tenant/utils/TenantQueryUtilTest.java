/*
 * Checks how TenantQueryUtil finds a tenant. The current tenant in TenantContext is returned when
 * its id matches. Otherwise the local ITenantQueryService answers when spring.application.name is
 * ibps-platform-provider, and the remote one answers for the other application tested. A lookup
 * must fail when the tenant's schema for the auth-server provider is not CREATED. Each test starts
 * a small context with AppUtil registered, so the utility can reach the services through static
 * lookups.
 */
package com.lc.ibps.base.db.tenant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class TenantQueryUtilTest {

	private GenericApplicationContext context;

	/**
	 * 宿主提供本地与远程两个查询服务
	 */
	private void start(String applicationName, String schemaStatus) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("app.tenant.enabled", "true");
		properties.put("spring.application.name", applicationName);
		context = new GenericApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
		// AppUtil must be a bean so that refresh hands it the context; without it the static
		// lookups have no context to use.
		context.registerBean(AppUtil.class);
		// The two services differ only in the from tag they put on results, which tells the test
		// which one answered.
		context.registerBean("localTenantQueryService", ITenantQueryService.class, () -> new Service("local", schemaStatus));
		context.registerBean("remoteTenantQueryService", ITenantQueryService.class, () -> new Service("remote", schemaStatus));
		context.refresh();
	}

	@AfterEach
	public void stop() {
		// Clears the current tenant so it does not leak into the next test.
		TenantContext.setTenant(null);
		context.close();
	}

	@Test
	public void getsFromCurrentTenantElseFromLocalOrRemoteService() {
		start("ibps-platform-provider", "CREATED");
		assertEquals("local", TenantQueryUtil.get("t1").get("from"));
		assertEquals("local", TenantQueryUtil.findAllPassed().get(0).get("from"));

		TenantContext.setTenant(Collections.singletonMap("id", "t1"));
		// from is null because the answer is the current tenant map set above, which holds only an
		// id; no service was asked.
		assertNull(TenantQueryUtil.get("t1").get("from"));
		// A different id ignores the current tenant and goes to a service.
		assertEquals("local", TenantQueryUtil.get("t2").get("from"));
		// Stopped by hand before the second context starts; the @AfterEach stop then closes the
		// second one.
		stop();

		start("ibps-business-provider", "CREATED");
		assertEquals("remote", TenantQueryUtil.get("t1").get("from"));
	}

	@Test
	public void throwsWhenAuthServerSchemaIsNotCreated() {
		start("ibps-platform-provider", "CREATING");
		// The schema status CREATING makes the lookup throw instead of returning the tenant.
		BaseException e = assertThrows(BaseException.class, () -> TenantQueryUtil.get("t1"));
		assertEquals("租户空间未创建！", e.getMessage());
	}

	private static class Service implements ITenantQueryService {

		private final String from;
		private final String schemaStatus;

		Service(String from, String schemaStatus) {
			this.from = from;
			this.schemaStatus = schemaStatus;
		}

		@Override
		public Map<String, Object> get(String id) {
			// Each tenant carries one schema entry for the auth-server provider, with the status
			// the test chose and the schema name ibps_ plus the id, such as ibps_t1.
			Map<String, Object> schema = new HashMap<>();
			schema.put("providerId", "ibps-oauthserver-provider");
			schema.put("schemaStatus", schemaStatus);
			schema.put("schema", "ibps_" + id);
			Map<String, Object> tenant = new HashMap<>();
			tenant.put("id", id);
			tenant.put("from", from);
			tenant.put("saasTenantSchemaPos", Collections.singletonList(schema));
			return tenant;
		}

		@Override
		public List<Map> findAllPassed() {
			// A single tenant, t1, built the same way as get builds it.
			return Collections.singletonList(get("t1"));
		}

	}

}
