/*
 * Tells whether the default database's current catalog and schema hold no ordinary tables, using
 * JDBC metadata on a connection that JdbcTemplate manages.
 */
package com.lc.ibps.base.db.table;

import com.lc.ibps.base.framework.table.ITableMeta;

import java.sql.ResultSet;

import javax.annotation.Resource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 表元数据：默认数据源当前库的JDBC元数据
 */
public class DefaultTableMeta implements ITableMeta {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public boolean isEmpty() {
		return jdbcTemplate.execute((ConnectionCallback<Boolean>) connection -> {
			// The "%" pattern matches every name and TABLE excludes views, so a single row means
			// the database is not empty.
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(),
					"%", new String[] { "TABLE" })) {
				return !rs.next();
			}
		});
	}

}
