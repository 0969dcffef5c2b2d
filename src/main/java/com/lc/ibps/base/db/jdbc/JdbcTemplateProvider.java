/*
 * Runs SQL through Spring JdbcTemplate with tenant awareness. Most data methods first rewrite the
 * SQL with TenantSchemaDmlUtil for the current tenant and provider. They then look up a tenant
 * data source alias, and when it is non-blank they replace the caller's template with the one
 * getJdbcTemplate resolves. Resolved templates are cached per thread, and remove clears that
 * cache. Transactional methods hand the work to TransactionCallbackForSql or
 * TransactionCallbackForSqls under the injected TransactionTemplate, and rethrow any returned
 * Throwable wrapped in a RuntimeException.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.lang.Nullable;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcTemplateProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTemplateProvider.class);

	@Resource
	protected JdbcTemplate jdbcTemplate;

	@Autowired
	private TransactionTemplate transactionTemplate;
	/**
	 * Per-thread cache from alias to template. Because it is inheritable, a thread created after
	 * the map exists starts with the parent's value, so parent and child share the same map
	 * instance.
	 */
	private ThreadLocal<Map<String, JdbcTemplate>> jdbcTemplate4otherDsMap = new InheritableThreadLocal<>();

	public JdbcTemplateProvider() {
		super();
	}

	public JdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
		super();
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Drops this thread's cache, so the next getJdbcTemplate call on the thread builds a fresh
	 * map.
	 */
	public void remove() {
		jdbcTemplate4otherDsMap.remove();
	}

	public Map<String, JdbcTemplate> getJdbcTemplate4otherDsMap() {
		// The map is created lazily on first access per thread. It is concurrent because inherited
		// child threads may write to the same instance.
		if (this.jdbcTemplate4otherDsMap.get() == null) {
			Map<String, JdbcTemplate> map = new ConcurrentHashMap<String, JdbcTemplate>();
			this.jdbcTemplate4otherDsMap.set(map);
		}
		return jdbcTemplate4otherDsMap.get();
	}

	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		// An empty alias always takes this branch, so the default template is fetched again on
		// every such call and the entry stored below is never read back here.
		if (StringUtil.isEmpty(dsAlias)) {
			JdbcTemplate jdbcTemplateDefault = TableMetaUtil.getJdbcTemplateByDsAlias(DataSourceUtil.getDefaultDsAlias());
			Map<String, JdbcTemplate> map = this.getJdbcTemplate4otherDsMap();
			// ConcurrentHashMap rejects null keys
			if (null != dsAlias) {
				map.put(dsAlias, jdbcTemplateDefault);
			}
			return jdbcTemplateDefault;
		}

		Map<String, JdbcTemplate> map = this.getJdbcTemplate4otherDsMap();
		if (map.containsKey(dsAlias)) {
			return map.get(dsAlias);
		}

		// On a miss the template is looked up once and stored, so later calls on this thread, or
		// on threads sharing the map, reuse it.
		JdbcTemplate jdbcTemplateOther = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
		map.put(dsAlias, jdbcTemplateOther);
		return jdbcTemplateOther;
	}

	/**
	 * The tenant rewrite happens before execution. The jdbcTemplate passed in is used only when no
	 * tenant alias resolves; otherwise it is replaced by that alias's template. Values bind by
	 * position, so values[0] goes to parameter 1.
	 */
	public int insertAndGetAutoIncrementId(JdbcTemplate jdbcTemplate, final String insertSql, final Object[] values) {
		LOGGER.debug("before insert sql={}", insertSql);
		final String insertSqlAfter = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId(), insertSql);
		LOGGER.debug("after insert sql={}", insertSqlAfter);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		if (StringUtil.isBlank(dsAlias)) {
			jdbcTemplate.update(new PreparedStatementCreator() {
				@Override
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					// RETURN_GENERATED_KEYS makes the driver expose the new key, which keyHolder
					// collects after update returns.
					PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);
					for (int i = 0; i <= values.length - 1; i++) {
						ps.setObject(i + 1, values[i]);
					}
					return ps;
				}
			}, keyHolder);
		} else {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
			jdbcTemplate.update(new PreparedStatementCreator() {
				@Override
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);
					for (int i = 0; i <= values.length - 1; i++) {
						ps.setObject(i + 1, values[i]);
					}
					return ps;
				}
			}, keyHolder);
		}
		// GeneratedKeyHolder.getKey expects a single key column and throws if the insert returned
		// several.
		LOGGER.debug("ID={}", keyHolder.getKey().intValue());
		return keyHolder.getKey().intValue();
	}

	/**
	 * Uses the injected default template with no tenant rewrite. The callback reports failure by
	 * returning the Throwable after marking rollback, so the wrap and rethrow here are what make
	 * the caller see it.
	 */
	public void executeSqlInTranscation(String sql, List<Object[]> args) {
		Throwable result = transactionTemplate
				.execute(new TransactionCallbackForSql(this.jdbcTemplate, sql, args));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * execution runs after the batch inside the same transaction, so a failure in it also rolls
	 * back the SQL.
	 */
	public void executeSqlInTranscation(String sql, List<Object[]> args, Function<Void, Void> execution) {
		Throwable result = transactionTemplate
				.execute(new TransactionCallbackForSql(this.jdbcTemplate, sql, args, execution));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * Statements run in the map's iteration order within one transaction, on the default template
	 * and without rewrite.
	 */
	public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls) {
		Throwable result = transactionTemplate.execute(new TransactionCallbackForSqls(this.jdbcTemplate, sqls));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * Tenant variant: picks the alias template when one resolves, and rewrites every statement
	 * through transSqls before the transaction starts.
	 */
	public void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls) {
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		JdbcTemplate jdbcTemplate = this.jdbcTemplate;
		if (StringUtil.isNotBlank(dsAlias)) {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
		}
		Throwable result = transactionTemplate
				.execute(new TransactionCallbackForSqls(jdbcTemplate, transSqls(sqls)));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * The LinkedHashMap keeps the input order, so statements still run in the caller's sequence.
	 * If two keys rewrite to the same SQL, the later entry's args replace the earlier one's.
	 */
	private Map<String, List<Object[]>> transSqls(Map<String, List<Object[]>> sqls) {
		Map<String, List<Object[]>> map = new LinkedHashMap<String, List<Object[]>>();
		for (Entry<String, List<Object[]>> sqlMap : sqls.entrySet()) {
			String sql = sqlMap.getKey();
			LOGGER.debug("before execute sql={}", sql);
			String sqlAfter = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),
					TenantUtil.getProviderId(), sql);
			LOGGER.debug("after execute sql={}", sqlAfter);
			map.put(sqlAfter, sqlMap.getValue());
		}
		return map;
	}

	public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
		Throwable result = transactionTemplate
				.execute(new TransactionCallbackForSqls(this.jdbcTemplate, sqls, execution));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * Same as the tenant variant above, with execution run last inside the transaction.
	 */
	public void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		JdbcTemplate jdbcTemplate = this.jdbcTemplate;
		if (StringUtil.isNotBlank(dsAlias)) {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
		}
		Throwable result = transactionTemplate
				.execute(new TransactionCallbackForSqls(jdbcTemplate, transSqls(sqls), execution));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	/**
	 * Starts from the default template, but a resolved tenant alias still overrides it in the
	 * overload.
	 */
	public void batchUpdate(final String sql, final List<Object[]> args) {
		batchUpdate(this.jdbcTemplate, sql, args);
	}

	/**
	 * Runs sqlAfter once per element of args. For example, three Object[] rows give three
	 * executions of the rewritten statement.
	 */
	public void batchUpdate(JdbcTemplate jdbcTemplate, final String sql, final List<Object[]> args) {
		String sqlAfter = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		if (StringUtil.isBlank(dsAlias)) {
			jdbcTemplate.batchUpdate(sqlAfter, args);
		} else {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
			jdbcTemplate.batchUpdate(sqlAfter, args);
		}
	}

	/**
	 * Spring's SqlRowSet is disconnected, so it can be read after the connection has been
	 * released.
	 */
	public SqlRowSet queryForRowSet(final String sql, @Nullable Object... args) {
		return queryForRowSet(this.jdbcTemplate, sql, args);
	}

	public SqlRowSet queryForRowSet(JdbcTemplate jdbcTemplate, final String sql, @Nullable Object... args) {
		String sqlAfter = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		if (StringUtil.isBlank(dsAlias)) {
			return jdbcTemplate.queryForRowSet(sqlAfter, args);
		} else {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
			return jdbcTemplate.queryForRowSet(sqlAfter, args);
		}
	}

	public <R> List<R> query(RowMapper<R> rowMapper, final String sql, @Nullable Object... args) {
		return query(this.jdbcTemplate, rowMapper, sql, args);
	}

	/**
	 * The rewrite and alias choice match batchUpdate. rowMapper is applied to each row of the
	 * rewritten query's result.
	 */
	public <R> List<R> query(JdbcTemplate jdbcTemplate, RowMapper<R> rowMapper, final String sql, @Nullable Object... args) {
		String sqlAfter = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
				TenantUtil.getProviderId());
		if (StringUtil.isBlank(dsAlias)) {
			return jdbcTemplate.query(sqlAfter, args, rowMapper);
		} else {
			jdbcTemplate = this.getJdbcTemplate(dsAlias);
			return jdbcTemplate.query(sqlAfter, args, rowMapper);
		}
	}

}
