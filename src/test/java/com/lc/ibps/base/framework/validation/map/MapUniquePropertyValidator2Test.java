/*
 * Tests MapUniquePropertyValidator2 against the t_user table in a freshly recreated database. Each
 * test builds a new validator for the given unique columns, validates a batch of row maps, keeps
 * the rows that passed, and then calls processAfterInvoke to release the values the validation
 * claimed. The cases cover duplicates within a batch, clashes with stored rows, filter conditions,
 * values held across validators and transactions, single-column mode, and updates.
 */
package com.lc.ibps.base.framework.validation.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.TestContexts;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class MapUniquePropertyValidator2Test {

	/**
	 * The first argument is the table column and the second is the map key, matching the keys that
	 * row() puts.
	 */
	private static final Column NAME = new Column("name_", "name");
	private static final Column CODE = new Column("code_", "code");

	/**
	 * Shared by every test and started once, so database changes persist between tests, such as
	 * the row inserted by the update test.
	 */
	private static GenericXmlApplicationContext context;

	@BeforeAll
	public static void start() {
		// 升级脚本建t_user并存入admin/A0
		context = TestContexts.start(TestContexts.recreate("ibps_test_map_validator"), "db.upgrade=true");
	}

	@AfterAll
	public static void stop() {
		context.close();
	}

	/**
	 * Builds a validator with id_ as the id column. Null filters means stored rows are compared
	 * without a filter condition.
	 */
	private static MapUniquePropertyValidator2 validator(List<QueryField> filters, Column... uniques) {
		MapUniquePropertyValidator2 validator = new MapUniquePropertyValidator2(context.getBean(IConcurrentCollectionManager.class));
		validator.setValidation(new MapUniquePropertyValidation("unique", "test.User", new Table("t_user"),
				new Column("id_", "id"), Arrays.asList(uniques), filters));
		validator.setJdbcTemplate(context.getBean(JdbcTemplate.class));
		validator.setJdbcTemplateProvider(context.getBean(JdbcTemplateProvider.class));
		return validator;
	}

	private static MapUniquePropertyValidator2 validator(Column... uniques) {
		return validator(null, uniques);
	}

	/**
	 * 验证后释放，返回通过的行
	 */
	private static List<Map> valid(MapUniquePropertyValidator2 validator, List<Map> batch) {
		// Release happens after filtering, so values claimed here stop blocking the next validator
		// in the same test.
		List<Map> valid = validator.validate(batch).filterValidObjects(batch);
		validator.processAfterInvoke();
		return valid;
	}

	private static Map row(Object id, String name, String code) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("name", name);
		row.put("code", code);
		return row;
	}

	@Test
	public void inBatchDuplicatesAndStoredValuesFail() {
		Map b = row(null, "b", null);
		List<Map> batch = Arrays.asList(row(null, "a", null), row(null, "a", null), row(null, "admin", null), b);
		MapUniquePropertyValidator2 validator = validator(NAME);
		// Worked case: both "a" rows fail as in-batch duplicates and "admin" fails against the
		// stored row. That gives three errors, leaving only b valid.
		MapValidationErrors errors = validator.validate(batch);
		validator.processAfterInvoke();
		assertEquals(Collections.singletonList(b), errors.filterValidObjects(batch));
		assertEquals(3, errors.getErrors().size());

		// 超过10条且单个唯一列时经JdbcTemplateProvider.query批量查询
		List<Map> many = IntStream.range(0, 11).mapToObj(i -> row(null, i == 5 ? "admin" : "n" + i, null))
				.collect(Collectors.toList());
		// Of the 11 rows, only index 5 ("admin") fails.
		assertEquals(10, valid(validator(NAME), many).size());

		// 过滤条件之外的已存值不冲突
		List<QueryField> otherCode = Collections.singletonList(new QueryField("code_", "B0", QueryOP.EQUAL));
		List<Map> admin = Collections.singletonList(row(null, "admin", null));
		// With the code_ = B0 filter, the stored admin row (code A0) is outside the compared set.
		// Both the single admin row and all 11 rows pass.
		assertEquals(admin, valid(validator(otherCode, NAME), admin));
		assertEquals(11, valid(validator(otherCode, NAME), many).size());

		// 唯一列全为空的行不做唯一性验证
		List<Map> empty = Arrays.asList(row(null, "c", null), row(null, null, null));
		// The row whose only unique value is null passes alongside "c".
		assertEquals(empty, valid(validator(NAME), empty));
	}

	@Test
	public void valueHeldByAnotherValidationUntilProcessAfterInvoke() {
		List<Map> batch = Collections.singletonList(row(null, "held", null));
		MapUniquePropertyValidator2 holder = validator(NAME);
		// holder claims "held" but does not release it, so the next validator rejects the same
		// value. Once holder releases, the value passes again.
		assertEquals(0, holder.validate(batch).getErrors().size());
		assertEquals(0, valid(validator(NAME), batch).size());
		holder.processAfterInvoke();
		assertEquals(batch, valid(validator(NAME), batch));

		// 事务中，事务完成后才释放
		context.getBean(TransactionTemplate.class).executeWithoutResult(status -> {
			valid(validator(NAME), batch);
			assertEquals(0, valid(validator(NAME), batch).size());
		});
		assertEquals(batch, valid(validator(NAME), batch));
	}

	@Test
	public void singlePropertyModeChecksEachColumnAlone() {
		List<Map> batch = Collections.singletonList(row(null, "x", "A0"));
		// In combined mode, the pair (x, A0) matches no stored pair. In single mode, code A0 alone
		// clashes with the stored row.
		assertEquals(batch, valid(validator(NAME, CODE), batch));
		MapUniquePropertyValidator2 single = validator(NAME, CODE);
		single.setSingleUniqueValue(true);
		assertEquals(0, valid(single, batch).size());

		// 超过10条时批量查询
		List<Map> many = IntStream.range(0, 11).mapToObj(i -> row(null, i == 5 ? "admin" : "s" + i, null))
				.collect(Collectors.toList());
		single = validator(NAME, CODE);
		single.setSingleUniqueValue(true);
		// In single mode with 11 rows, only index 5 ("admin") fails.
		assertEquals(10, valid(single, many).size());
	}

	@Test
	public void updateKeepingItsValuesPasses() {
		MapUniquePropertyValidator2 validator = validator(NAME, CODE);
		validator.setUpdate(true);
		List<Map> batch = Collections.singletonList(row(1L, "admin", "A0"));
		// In update mode the row's id is taken into account: id 1 with admin/A0 passes, while id 2
		// with name admin fails.
		assertEquals(batch, valid(validator, batch));

		validator = validator(NAME);
		validator.setUpdate(true);
		batch = Collections.singletonList(row(2L, "admin", "B0"));
		assertEquals(0, valid(validator, batch).size());

		// 已存的唯一列为空
		JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
		// The inserted row has a null code_. Updating it with a null code passes the check on both
		// columns.
		jdbcTemplate.update("insert into t_user(name_) values ('nocode')");
		Long id = jdbcTemplate.queryForObject("select id_ from t_user where name_ = 'nocode'", Long.class);
		validator = validator(NAME, CODE);
		validator.setUpdate(true);
		batch = Collections.singletonList(row(id, "nocode", null));
		assertEquals(batch, valid(validator, batch));
	}

}
