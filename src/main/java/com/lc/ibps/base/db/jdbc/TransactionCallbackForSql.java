/*
 * Runs one SQL statement as a batch inside a Spring transaction and reports failure by returning
 * the Throwable instead of throwing it. Before returning it, the transaction is marked
 * rollback-only. Callers such as JdbcTemplateProvider must check the result for null.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class TransactionCallbackForSql implements TransactionCallback<Throwable> {

	private JdbcTemplate jdbcTemplate;
	private String sql;
	private List<Object[]> args;
	private Function<Void, Void> execution;

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
		super();
		this.jdbcTemplate = jdbcTemplate;
		this.sql = sql;
		this.args = args;
	}

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args,  Function<Void, Void> execution) {
		super();
		this.jdbcTemplate = jdbcTemplate;
		this.sql = sql;
		this.args = args;
		this.execution = execution;
	}

	@Override
	public Throwable doInTransaction(TransactionStatus transactionStatus) {
		// A blank statement runs nothing, returns null and skips execution.
		if (StringUtil.isBlank(sql)) {
			return null;
		}
		try {
			// With null args, the sql runs once as a plain statement; otherwise it runs once per
			// args row.
			if (null == args) {
				jdbcTemplate.batchUpdate(sql);
			} else {
				jdbcTemplate.batchUpdate(sql, args);
			}

			if (BeanUtils.isNotEmpty(execution)) {
				execution.apply(null);
			}
		} catch (Throwable e) {
			// The exception is swallowed, so without this call TransactionTemplate would commit
			// the partial work.
			transactionStatus.setRollbackOnly();
			return e;
		}
		return null;
	}
}
