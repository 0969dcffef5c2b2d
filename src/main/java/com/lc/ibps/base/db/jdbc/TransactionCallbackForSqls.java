/*
 * Runs several statements in one Spring transaction in the map's iteration order, each as a batch
 * over its args list, then an optional execution callback. Any Throwable marks the transaction
 * rollback-only and is returned, not thrown, so the caller decides how to surface it.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class TransactionCallbackForSqls implements TransactionCallback<Throwable> {

	private JdbcTemplate jdbcTemplate;
	private Map<String, List<Object[]>> sqls;
	private Function<Void, Void> execution;

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
		super();
		this.jdbcTemplate = jdbcTemplate;
		this.sqls = sqls;
	}
	
	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
		super();
		this.jdbcTemplate = jdbcTemplate;
		this.sqls = sqls;
		this.execution = execution;
	}

	@Override
	public Throwable doInTransaction(TransactionStatus transactionStatus) {
		// When BeanUtils.isEmpty reports the map empty, null is returned at once and execution is
		// not run either.
		if (BeanUtils.isEmpty(sqls)) {
			return null;
		}
		try {
			for (Entry<String, List<Object[]>> sql : sqls.entrySet()) {
				// A blank key is skipped together with its args, and the remaining entries still
				// run.
				if (StringUtil.isBlank(sql.getKey())) {
					continue;
				}
				LoggerFactory.getLogger(this.getClass()).debug(" =============> debug <============= {} sql {}", "doInTransaction", sql.getKey());
				// A null args list means the key runs once as a plain statement rather than once
				// per row.
				if (null == sql.getValue()) {
					jdbcTemplate.batchUpdate(sql.getKey());
				} else {
					jdbcTemplate.batchUpdate(sql.getKey(), sql.getValue());
				}
			}
			
			if (BeanUtils.isNotEmpty(execution)) {
				execution.apply(null);
			}
		} catch (Throwable e) {
			// Marking rollback here also undoes statements earlier in the loop that already
			// succeeded, so a failure at the third entry leaves the first two without effect.
			transactionStatus.setRollbackOnly();
			return e;
		}
		return null;
	}
}
