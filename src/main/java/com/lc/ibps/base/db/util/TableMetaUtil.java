/*
 * Wraps the data-source bean with the given alias in a new JdbcTemplate on each call, and the cast
 * fails if the bean is not a DataSource.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.AppUtil;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 表元数据工具类
 */
public class TableMetaUtil {

	/**
	 * 别名对应数据源bean的JdbcTemplate
	 */
	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		return new JdbcTemplate((DataSource) AppUtil.getBean(dsAlias));
	}

}
