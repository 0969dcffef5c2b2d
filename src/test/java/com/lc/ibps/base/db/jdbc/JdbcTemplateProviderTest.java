/*
 * Exercises JdbcTemplateProvider against a real database with one t_item table whose name_ is
 * unique, so inserting a duplicate name forces a failure. The context starts once for the class,
 * and the table is emptied before each test. The tests cover generated-key inserts, all-or-nothing
 * transactions with and without a callback, and queries and template lookup under the default
 * tenant SPI.
 */
package com.lc.ibps.base.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.TestContexts;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class JdbcTemplateProviderTest {

	private static final String INSERT = "insert into t_item(name_) values (?)";
	private static final String COUNT = "select count(*) from t_item";

	private static GenericXmlApplicationContext context;
	private static JdbcTemplateProvider provider;
	private static JdbcTemplate jdbcTemplate;

	@BeforeAll
	public static void start() {
		DataSource dataSource = TestContexts.recreate("ibps_test_jdbc");
		context = TestContexts.start(dataSource);
		provider = context.getBean(JdbcTemplateProvider.class);
		jdbcTemplate = context.getBean(JdbcTemplate.class);
		// The unique name_ lets a second 'x' fail partway through a transaction. The
		// auto_increment id_ supplies the keys that insertAndGetAutoIncrementId returns.
		jdbcTemplate.execute("create table t_item (id_ bigint not null auto_increment primary key, name_ varchar(64) unique)");
	}

	@AfterAll
	public static void stop() {
		context.close();
	}

	@BeforeEach
	public void clear() {
		// Delete does not reset the auto-increment counter, so ids keep rising between tests. That
		// is why the insert test compares ids to each other instead of expecting 1.
		jdbcTemplate.execute("delete from t_item");
	}

	@Test
	public void insertReturnsAutoIncrementIds() {
		// Each call returns the key of its own row: second equals first + 1 and holds 'b'.
		int first = provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] { "a" });
		int second = provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] { "b" });
		assertEquals(first + 1, second);
		assertEquals("b", jdbcTemplate.queryForObject("select name_ from t_item where id_ = ?", String.class, second));
	}

	@Test
	public void transactionsCommitAllOrRollBackAllAndThrow() {
		// Two rows with the same name, so the second insert breaks the unique key.
		List<Object[]> duplicate = Arrays.asList(new Object[] { "x" }, new Object[] { "x" });
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		sqls.put(INSERT, Collections.singletonList(new Object[] { "y" }));
		// A null parameter list stands for a statement with no parameters. This one fails on its
		// own second 'x', after the 'y' insert has already run.
		sqls.put("insert into t_item(name_) values ('x'), ('x')", null);
		List<Runnable> failing = Arrays.asList(() -> provider.executeSqlInTranscation(INSERT, duplicate),
				() -> provider.executeSqlsInTranscation(sqls), () -> provider.executeSqlsInTranscation4Tenant(sqls));
		// Each of the three entry points must throw and leave the table empty, which means the 'y'
		// row inserted before the failure was rolled back too.
		for (Runnable transaction : failing) {
			assertThrows(RuntimeException.class, transaction::run);
			assertEquals(0, jdbcTemplate.queryForObject(COUNT, Integer.class));
		}

		// Removing the failing entry leaves the 'y' insert first in the LinkedHashMap, so the
		// update added next comes after it.
		sqls.remove("insert into t_item(name_) values ('x'), ('x')");
		// 按调用方给出的顺序执行：先插入再更新
		sqls.put("update t_item set name_ = concat(name_, '1')", null);
		provider.executeSqlsInTranscation4Tenant(sqls);
		provider.executeSqlInTranscation(INSERT, Collections.singletonList(new Object[] { "z" }));
		// Two rows: 'y' renamed to 'y1' by the update, and 'z' inserted later and untouched.
		// min(name_) is y1 because 'y1' sorts before 'z'.
		assertEquals(2, jdbcTemplate.queryForObject(COUNT, Integer.class));
		assertEquals("y1", jdbcTemplate.queryForObject("select min(name_) from t_item", String.class));
	}

	@Test
	public void callbackRunsInsideTheTransaction() {
		// One insert of 'c', reused by the transactional calls below.
		Map<String, List<Object[]>> sqls = Collections.singletonMap(INSERT, Collections.singletonList(new Object[] { "c" }));
		// 回调中看到未提交的数据，回调失败则回滚
		Consumer<Integer> seen = expected -> assertEquals(expected, jdbcTemplate.queryForObject(COUNT, Integer.class));
		// The callback sees its own uncommitted row (count 1) and then throws. The provider wraps
		// that failure, so the original message is on the cause.
		RuntimeException e = assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls, v -> {
			seen.accept(1);
			throw new IllegalStateException("callback");
		}));
		assertEquals("callback", e.getCause().getMessage());
		// Count 0 afterwards: the insert was rolled back along with the failed callback.
		seen.accept(0);

		// Successful callbacks see the running total: 1 after 'd' and 2 after 'c' in the tenant
		// variant. Both rows remain once committed.
		provider.executeSqlInTranscation(INSERT, Collections.singletonList(new Object[] { "d" }), v -> {
			seen.accept(1);
			return null;
		});
		provider.executeSqlsInTranscation4Tenant(sqls, v -> {
			seen.accept(2);
			return null;
		});
		seen.accept(2);
	}

	@Test
	public void queriesRunUnchangedOnTheDefaultSpi() {
		// 默认SPI：有当前租户时SQL不变，也无租户数据源
		TenantContext.setCurrentTenantId("t1");
		try {
			assertEquals(COUNT, TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId("t1", "p1", COUNT));
			assertEquals("", TenantContext.getTenantDsAlias());
			// Batch-inserts 'e' and 'f'. The row set below keeps only names after 'a', and last()
			// moves to the final one in name order, 'f'.
			provider.batchUpdate(INSERT, Arrays.asList(new Object[] { "e" }, new Object[] { "f" }));
			SqlRowSet rowSet = provider.queryForRowSet("select name_ from t_item where name_ > ? order by name_", "a");
			rowSet.last();
			assertEquals("f", rowSet.getString("name_"));
			// Rows come back as maps read by column name, in name order: 'e' first, two in total.
			List<Map> rows = provider.query(new MapRowMapper(), "select name_ from t_item order by name_");
			assertEquals("e", rows.get(0).get("name_"));
			assertEquals(2, rows.size());
		} finally {
			// Clearing the tenant in finally keeps t1 from carrying into other tests.
			TenantContext.setCurrentTenantId(null);
		}
		// The template for a bean name wraps that very DataSource bean, and repeated lookups
		// return the same template instance.
		assertSame(context.getBean("dataSource"), provider.getJdbcTemplate("dataSource").getDataSource());
		assertSame(provider.getJdbcTemplate("dataSource"), provider.getJdbcTemplate("dataSource"));
	}

}
