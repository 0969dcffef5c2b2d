/*
 * Test helpers that give a test a fresh MariaDB database and start the base-db XML context on it.
 * Call recreate first, because start only wraps the DataSource it is given. Properties passed to
 * start are placed ahead of all other sources, so each run can switch features such as tenancy or
 * upgrade.
 */
package com.lc.ibps.base;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 测试：重建数据库，以装配文件启动上下文
 */
public class TestContexts {

	/**
	 * Server root with no database name; recreate appends the name to reach the new database.
	 */
	private static final String URL = "jdbc:mariadb://localhost:3306/";

	/**
	 * 删除并重建数据库，返回其数据源
	 */
	public static DataSource recreate(String database) {
		JdbcTemplate admin = new JdbcTemplate(new DriverManagerDataSource(URL, "ibps", "ibps"));
		// Dropping first means each call starts from an empty database, whatever an earlier run
		// left behind.
		admin.execute("drop database if exists " + database);
		admin.execute("create database " + database);
		return new DriverManagerDataSource(URL + database, "ibps", "ibps");
	}

	/**
	 * 宿主的启动：属性（key=value）放入Environment，装配加上数据源，刷新时初始化器执行
	 */
	public static GenericXmlApplicationContext start(DataSource dataSource, String... properties) {
		// The split limit of 2 keeps any further = inside the value, so "a=b=c" gives key a and
		// value b=c. A key given twice makes toMap throw.
		Map<String, Object> map = Arrays.stream(properties).map(p -> p.split("=", 2))
				.collect(Collectors.toMap(p -> p[0], p -> p[1]));
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
		// Registered before load and refresh so beans in the XML can refer to a bean named
		// dataSource.
		context.registerBean("dataSource", DataSource.class, () -> dataSource);
		context.load("classpath:conf/ibps-base-db.xml");
		context.refresh();
		return context;
	}

}
