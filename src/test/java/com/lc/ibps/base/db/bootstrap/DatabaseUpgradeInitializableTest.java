/*
 * Checks the upgrade runner turned on by db.upgrade=true. Each script under sql/upgrade/mysql runs
 * in file-name order and is recorded in ibps_db_upgrade_record under the SHA-256 of its exact
 * text, with an empty cause, or with the error text if it failed. upgradeTwiceWith adds a
 * temporary script and starts the context twice on a fresh database; the second start shows that
 * recorded scripts are skipped. The tenancy test checks the same flow repeated inside tenant
 * schemas.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.TestContexts;
import com.lc.ibps.base.core.encrypt.EncryptUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class DatabaseUpgradeInitializableTest {

	/**
	 * %s takes an optional schema prefix with its dot, such as "ibps_test_tenant_a.", or "" for
	 * the connection's own database.
	 */
	private static final String ADMINS = "select count(*) from %st_user where name_ = 'admin'";

	@Test
	public void upgradeFileRunsOnceAndIsRecorded() throws Exception {
		// 按文件名顺序执行：改表依赖t_user.sql先建表
		String alter = "alter table t_user add email_ varchar(64);";
		JdbcTemplate jdbcTemplate = upgradeTwiceWith("sql/upgrade/mysql/ddl", "t_user_alter.sql", alter);

		// Exactly one admin after two starts shows that the seed insert in t_user.sql did not run
		// a second time.
		assertEquals(1, jdbcTemplate.queryForObject(String.format(ADMINS, ""), Integer.class));
		// Records are keyed by the hash of the file's exact text, so the shipped script is read
		// back to compute that key.
		String script = FileUtils.readFileToString(
				new ClassPathResource("sql/upgrade/mysql/dml/t_user.sql").getFile(), StandardCharsets.UTF_8);
		for (String recorded : new String[] { script, alter }) {
			// An empty cause marks a script that ran without error. Both the shipped script and
			// the added alter must have one.
			assertEquals("", jdbcTemplate.queryForObject("select cause_ from ibps_db_upgrade_record where sha256_ = ?",
					String.class, EncryptUtil.encryptSha256(recorded)));
		}
	}

	@Test
	public void failingFileIsRecordedWithCauseAndNotRunAgain() throws Exception {
		// The first statement succeeds and the second fails, which shows what stays applied when a
		// file breaks partway.
		String script = "insert into t_user(name_, code_) values ('partial', 'P0');\ninsert into no_such_table values (1);\n";
		JdbcTemplate jdbcTemplate = upgradeTwiceWith("sql/upgrade/mysql/dml", "zz_failing.sql", script);

		// A count of 1 after two starts means the partial insert was kept and the failed file was
		// not run again; a second run would make it 2.
		assertEquals(1, jdbcTemplate.queryForObject("select count(*) from t_user where name_ = 'partial'", Integer.class));
		String cause = jdbcTemplate.queryForObject("select cause_ from ibps_db_upgrade_record where sha256_ = ?",
				String.class, EncryptUtil.encryptSha256(script));
		// The stored cause carries the database error, which names the missing table.
		assertTrue(cause.contains("no_such_table"), cause);
	}

	// 临时加入一个升级文件，在新库上启动两次（初始化先建表，升级再执行）
	private static JdbcTemplate upgradeTwiceWith(String dir, String name, String script) throws Exception {
		// Placed in the classpath directory so the runner scans it together with the shipped
		// scripts.
		File file = new File(new ClassPathResource(dir).getFile(), name);
		FileUtils.writeStringToFile(file, script, StandardCharsets.UTF_8);
		try {
			DataSource dataSource = TestContexts.recreate("ibps_test_upgrade");
			TestContexts.start(dataSource, "db.upgrade=true").close();
			// The second start also shows that files recorded by the first start are not executed
			// again.
			TestContexts.start(dataSource, "db.upgrade=true").close();
			return new JdbcTemplate(dataSource);
		} finally {
			// Deleting in finally keeps the temporary script out of other tests.
			file.delete();
		}
	}

	@Test
	public void tenancyRunsEachFileOnceInEveryCreatedSchema() {
		DataSource dataSource = TestContexts.recreate("ibps_test_tenancy");
		ResourceDatabasePopulator recordTable = new ResourceDatabasePopulator(
				new ClassPathResource("sql/auto/mysql/ddl/ibps_db_upgrade_record.sql"));
		// The record table is created by hand in the main database and in both tenant databases,
		// because with tenancy on the initializer creates nothing.
		recordTable.execute(dataSource);
		recordTable.execute(TestContexts.recreate("ibps_test_tenant_a"));
		recordTable.execute(TestContexts.recreate("ibps_test_tenant_b"));
		JdbcTemplate platform = new JdbcTemplate(TestContexts.recreate("ibps_test_platform"));
		platform.execute("create table ibps_saas_tenant_schema (schema_ varchar(64), ds_alias_ varchar(64), "
				+ "schema_status_ varchar(16), provider_id_ varchar(64))");
		// Rows: tenant_a is CREATED for provider ibps-test. tenant_b is only CREATING for
		// ibps-test and CREATED only for another provider. The application name below is
		// ibps-test.
		platform.update("insert into ibps_saas_tenant_schema values ('ibps_test_tenant_a', '', 'CREATED', 'ibps-test'), "
				+ "('ibps_test_tenant_b', '', 'CREATING', 'ibps-test'), ('ibps_test_tenant_b', '', 'CREATED', 'other')");

		String[] properties = { "db.upgrade=true", "app.tenant.enabled=true", "spring.application.name=ibps-test",
				"db.encrypt=true" };
		TestContexts.start(dataSource, properties).close();
		TestContexts.start(dataSource, properties).close();

		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// One admin in tenant_a and two records there mean each upgrade file ran exactly once in
		// that schema across both starts. No t_user in tenant_b shows that its rows were skipped.
		assertEquals(1, jdbcTemplate.queryForObject(String.format(ADMINS, ""), Integer.class));
		assertEquals(1, jdbcTemplate.queryForObject(String.format(ADMINS, "ibps_test_tenant_a."), Integer.class));
		assertEquals(2, jdbcTemplate.queryForObject("select count(*) from ibps_test_tenant_a.ibps_db_upgrade_record", Integer.class));
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from information_schema.tables "
				+ "where table_schema = 'ibps_test_tenant_b' and table_name = 't_user'", Integer.class));
	}

}
