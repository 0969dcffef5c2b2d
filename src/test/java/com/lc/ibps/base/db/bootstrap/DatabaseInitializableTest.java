package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.TestContexts;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseInitializableTest {

	private static final String TABLES = "select count(*) from information_schema.tables where table_schema = database()";

	@Test
	public void emptyDatabaseRunsDdlThenDml() {
		DataSource dataSource = TestContexts.recreate("ibps_test_init");
		TestContexts.start(dataSource).close();

		// 测试DML写入建表SQL创建的升级记录表
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		assertEquals("init data", jdbcTemplate.queryForObject(
				"select cause_ from ibps_db_upgrade_record where sha256_ = 'init'", String.class));
	}

	@Test
	public void databaseWithTablesOrTenancyOnIsLeftAlone() {
		DataSource dataSource = TestContexts.recreate("ibps_test_init");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		TestContexts.start(dataSource, "app.tenant.enabled=true").close();
		assertEquals(0, jdbcTemplate.queryForObject(TABLES, Integer.class));

		jdbcTemplate.execute("create table other (x int)");
		TestContexts.start(dataSource).close();
		assertEquals(1, jdbcTemplate.queryForObject(TABLES, Integer.class));
	}

}
