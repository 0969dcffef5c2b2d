/*
 * Checks what starting the context does to a database. A fresh, empty database gets the DDL
 * scripts and then the DML scripts under sql/auto/mysql. A database that already has tables, or a
 * start with tenancy enabled, is left alone.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.TestContexts;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseInitializableTest {

	/**
	 * Counts only the tables of the database the connection points at.
	 */
	private static final String TABLES = "select count(*) from information_schema.tables where table_schema = database()";

	@Test
	public void emptyDatabaseRunsDdlThenDml() throws Exception {
		// 按文件名顺序执行：更新依赖init_record.sql先插入
		File update = new File(new ClassPathResource("sql/auto/mysql/dml").getFile(), "init_record2.sql");
		// Written into the classpath folder, so the added script is picked up next to the shipped
		// DML scripts.
		FileUtils.writeStringToFile(update, "update ibps_db_upgrade_record set cause_ = concat(cause_, ' updated');",
				StandardCharsets.UTF_8);
		try {
			DataSource dataSource = TestContexts.recreate("ibps_test_init");
			// Closing right away is enough, because the work under test happens while the context
			// starts.
			TestContexts.start(dataSource).close();

			// 测试DML写入建表SQL创建的升级记录表
			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
			// "init data updated" shows that the shipped insert and the added update both ran, in
			// that order, on the table the DDL created.
			assertEquals("init data updated", jdbcTemplate.queryForObject(
					"select cause_ from ibps_db_upgrade_record where sha256_ = 'init'", String.class));
		} finally {
			// Deleting in finally keeps the script out of any later context start.
			update.delete();
		}
	}

	@Test
	public void databaseWithTablesOrTenancyOnIsLeftAlone() {
		DataSource dataSource = TestContexts.recreate("ibps_test_init");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		TestContexts.start(dataSource, "app.tenant.enabled=true").close();
		// Zero tables: with tenancy on, nothing is created.
		assertEquals(0, jdbcTemplate.queryForObject(TABLES, Integer.class));

		jdbcTemplate.execute("create table other (x int)");
		TestContexts.start(dataSource).close();
		// Only the hand-made table exists, so a database that is not empty gets no initialization.
		assertEquals(1, jdbcTemplate.queryForObject(TABLES, Integer.class));
	}

}
