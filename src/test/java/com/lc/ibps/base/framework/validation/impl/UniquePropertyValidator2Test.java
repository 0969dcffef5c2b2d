/*
 * Checks UniquePropertyValidator2 against t_user, which the upgrade scripts create holding an
 * admin/A0 row; the update test shows that row has id 1. Validators come from validator(), which
 * binds a rule on test.User and a repository that turns the validator's QueryFilter into SQL. The
 * tests cover in-batch and stored duplicates, values held by one validation until
 * processAfterInvoke or the end of a transaction, single-column mode, updates, and batches of more
 * than ten rows.
 */
package com.lc.ibps.base.framework.validation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.TestContexts;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.ValidationErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class UniquePropertyValidator2Test {

	/**
	 * Each Column pairs a table column with the User field it maps to.
	 */
	private static final Column NAME = new Column("name_", "name");
	private static final Column CODE = new Column("code_", "code");

	private static GenericXmlApplicationContext context;

	@BeforeAll
	public static void start() {
		// 升级脚本建t_user并存入admin/A0
		context = TestContexts.start(TestContexts.recreate("ibps_test_validator"), "db.upgrade=true");
	}

	@AfterAll
	public static void stop() {
		context.close();
	}

	/**
	 * Builds a fresh validator on each call. All of them share the context's
	 * IConcurrentCollectionManager, which is how one validator sees values another still holds.
	 */
	private static UniquePropertyValidator2 validator(Column... uniques) {
		UniquePropertyValidator2 validator = new UniquePropertyValidator2(context.getBean(IConcurrentCollectionManager.class));
		validator.setValidation(new UniquePropertyValidation("unique", "test.User", new Column("id_", "id"), Arrays.asList(uniques)));
		validator.setRepository(new UserRepository(context.getBean(JdbcTemplate.class)));
		return validator;
	}

	/**
	 * 验证后释放，返回通过的对象
	 */
	private static List<Object> valid(UniquePropertyValidator2 validator, List<Object> batch) {
		// processAfterInvoke runs after validate so that held values are released before the next
		// validator in the same test.
		List<Object> valid = validator.validate(batch).filterValidObjects(batch);
		validator.processAfterInvoke();
		return valid;
	}

	@Test
	public void inBatchDuplicatesAndStoredValuesFail() {
		// a1 and a2 clash with each other, and admin clashes with the stored row, so only b
		// passes: one valid object and three errors.
		User a1 = new User(null, "a", null), a2 = new User(null, "a", null), b = new User(null, "b", null);
		List<Object> batch = Arrays.asList(a1, a2, new User(null, "admin", null), b);
		UniquePropertyValidator2 validator = validator(NAME);
		ValidationErrors errors = validator.validate(batch);
		validator.processAfterInvoke();
		assertEquals(Collections.singletonList(b), errors.filterValidObjects(batch));
		assertEquals(3, errors.getErrors().size());

		// 超过10条且单个唯一属性时批量查询
		List<Object> many = IntStream.range(0, 11).mapToObj(i -> new User(null, i == 5 ? "admin" : "n" + i, null))
				.collect(Collectors.toList());
		// Eleven rows, one of them admin: ten pass.
		assertEquals(10, valid(validator(NAME), many).size());

		// 唯一属性全为空的对象不做唯一性验证
		List<Object> empty = Arrays.asList(new User(null, "c", null), new User(null, null, null));
		assertEquals(empty, valid(validator(NAME), empty));
	}

	@Test
	public void valueHeldByAnotherValidationUntilProcessAfterInvoke() {
		List<Object> batch = Collections.singletonList(new User(null, "held", null));
		UniquePropertyValidator2 holder = validator(NAME);
		// The holder passes, and because it has not been released it keeps "held" reserved.
		assertEquals(0, holder.validate(batch).getErrors().size());
		// A second validator finds "held" in use and rejects it.
		assertEquals(0, valid(validator(NAME), batch).size());
		holder.processAfterInvoke();
		// Once the holder releases, the same batch passes again.
		assertEquals(batch, valid(validator(NAME), batch));

		// 事务中，事务完成后才释放
		context.getBean(TransactionTemplate.class).executeWithoutResult(status -> {
			// Inside the transaction, the processAfterInvoke call in valid does not free the
			// value, so the next validator still fails.
			valid(validator(NAME), batch);
			assertEquals(0, valid(validator(NAME), batch).size());
		});
		// After the transaction ends, the value is free again.
		assertEquals(batch, valid(validator(NAME), batch));
	}

	@Test
	public void singlePropertyModeChecksEachColumnAlone() {
		List<Object> batch = Collections.singletonList(new User(null, "x", "A0"));
		// By default the columns are checked together. The pair x/A0 matches no stored row, so the
		// row passes.
		assertEquals(batch, valid(validator(NAME, CODE), batch));
		UniquePropertyValidator2 single = validator(NAME, CODE);
		single.setSingleUniqueValue(true);
		// In single mode A0 alone matches admin's code, so the row fails.
		assertEquals(0, valid(single, batch).size());

		// 超过10条时批量查询
		List<Object> many = IntStream.range(0, 11).mapToObj(i -> new User(null, i == 5 ? "admin" : "s" + i, null))
				.collect(Collectors.toList());
		single = validator(NAME, CODE);
		single.setSingleUniqueValue(true);
		// Of the eleven rows, only the admin row fails, in single mode as well.
		assertEquals(10, valid(single, many).size());
	}

	@Test
	public void updateKeepingItsValuesPasses() {
		UniquePropertyValidator2 validator = validator(NAME, CODE);
		validator.setUpdate(true);
		// Updating id 1 with its own stored values is no conflict with itself.
		List<Object> batch = Collections.singletonList(new User(1L, "admin", "A0"));
		assertEquals(batch, valid(validator, batch));

		validator = validator(NAME);
		validator.setUpdate(true);
		batch = Collections.singletonList(new User(2L, "admin", "B0"));
		// id 2 taking admin's name conflicts with the row whose id is 1.
		assertEquals(0, valid(validator, batch).size());
	}

	/**
	 * The public no-arg constructor and setters let BeanPropertyRowMapper fill rows. The fields
	 * have no getters, so the validation reads them reflectively, as createError does.
	 */
	public static class User {

		private Long id;
		private String name;
		private String code;

		public User() {
		}

		User(Long id, String name, String code) {
			this.id = id;
			this.name = name;
			this.code = code;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setCode(String code) {
			this.code = code;
		}

	}

	/**
	 * 调用方提供的仓储：t_user表
	 */
	private static class UserRepository implements IRepository {

		/**
		 * The aliases match column names to User property names for BeanPropertyRowMapper.
		 */
		private static final String SELECT = "select id_ id, name_ name, code_ code from t_user where ";
		private final JdbcTemplate jdbcTemplate;

		UserRepository(JdbcTemplate jdbcTemplate) {
			this.jdbcTemplate = jdbcTemplate;
		}

		/**
		 * The cache switches do nothing because this repository never caches.
		 */
		@Override
		public void setSkipCache() {
		}

		@Override
		public void removeSkipCache() {
		}

		@Override
		public Object get(String id) {
			List<User> users = jdbcTemplate.query(SELECT + "id_ = ?", new BeanPropertyRowMapper<>(User.class), id);
			// Returns null when no row matches, as IRepository.get specifies.
			return users.isEmpty() ? null : users.get(0);
		}

		@Override
		public List query(QueryFilter queryFilter) {
			// Casts to DefaultQueryFilter, so any other filter type fails here.
			DefaultFieldLogic logic = ((DefaultQueryFilter) queryFilter).getFieldLogic();
			List<Object> params = new ArrayList<>();
			for (QueryField field : logic.getFields()) {
				// A collection value is expanded into one parameter per element, keeping field
				// order so the parameters line up with the joined SQL.
				if (field.getValue() instanceof Collection) {
					params.addAll((Collection<?>) field.getValue());
				} else {
					params.add(field.getValue());
				}
			}
			// The fields' SQL fragments are joined with the logic's relation keyword, in the same
			// field order as params.
			String where = logic.getFields().stream().map(QueryField::getJdbcSql)
					.collect(Collectors.joining(" " + logic.getRelation().value() + " "));
			return jdbcTemplate.query(SELECT + where, new BeanPropertyRowMapper<>(User.class), params.toArray());
		}

	}

}
