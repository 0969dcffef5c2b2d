/*
 * Runnable walkthrough. It starts the base-db context with example properties and a data source,
 * inserts two users that share one code, then runs a map-based uniqueness check over a batch of
 * four rows and prints which rows passed and why the others failed. The validator is given the
 * JdbcTemplate, the provider and a rule on t_user before validate runs, and processAfterInvoke is
 * called once validation is done.
 */
package com.lc.ibps.base.example;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidation;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator2;
import com.lc.ibps.base.framework.validation.map.MapValidationErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例：宿主启动上下文（初始化器建表），插入数据，批量唯一性校验
 */
public class Example {

	public static void main(String[] args) throws Exception {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// addFirst puts the example properties ahead of system and environment values.
		context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource("classpath:example/example.properties"));
		// The second file supplies the data source, which TestContexts otherwise registers by
		// hand.
		context.load("classpath:conf/ibps-base-db.xml", "classpath:example/dataSource.xml");
		context.refresh();

		JdbcTemplateProvider provider = context.getBean(JdbcTemplateProvider.class);
		JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
		// Both users share this code, and it changes on each run because it is built from the
		// current time.
		String code = "U" + System.currentTimeMillis();
		for (String name : new String[] { "zhangsan", "lisi" }) {
			// Prints the generated id_ of each new row.
			int id = provider.insertAndGetAutoIncrementId(jdbcTemplate, "insert into t_user(name_, code_) values (?, ?)",
					new Object[] { name, code });
			System.out.println("inserted t_user " + name + ", id=" + id);
		}

		MapUniquePropertyValidator2 validator = new MapUniquePropertyValidator2(context.getBean(IConcurrentCollectionManager.class));
		validator.setJdbcTemplate(jdbcTemplate);
		validator.setJdbcTemplateProvider(provider);
		// Rule: entity example.User on table t_user, key column id_ mapped to id, and unique
		// column name_ mapped to the map key name. The last argument is null.
		validator.setValidation(new MapUniquePropertyValidation("uniqueName", "example.User", new Table("t_user"),
				new Column("id_", "id"), Collections.singletonList(new Column("name_", "name")), null));
		List<Map> batch = new ArrayList<>();
		// The two wangwu rows clash within the batch, and admin clashes with any stored admin row.
		// zhaoliu has neither conflict.
		for (String name : new String[] { "wangwu", "wangwu", "admin", "zhaoliu" }) {
			Map<String, Object> row = new HashMap<>();
			row.put("name", name);
			batch.add(row);
		}
		MapValidationErrors errors = validator.validate(batch);
		validator.processAfterInvoke();
		// filterValidObjects keeps the rows that have no error against them.
		System.out.println("validated " + batch.size() + " rows, valid: " + errors.filterValidObjects(batch));
		errors.getErrors().forEach(error -> System.out.println("error: " + error.getDefaultMessage()));
		context.close();
	}

}
