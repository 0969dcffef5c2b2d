/*
 * Maps each JDBC row to a Map by delegating to Spring's ColumnMapRowMapper, which keys values by
 * column label case-insensitively. The raw Map type lets it serve as a RowMapper<Map>.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * 行映射为Map：列标签 - 值
 */
@SuppressWarnings("rawtypes")
public class MapRowMapper implements RowMapper<Map> {

	private final ColumnMapRowMapper columnMapRowMapper = new ColumnMapRowMapper();

	@Override
	public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
		return columnMapRowMapper.mapRow(rs, rowNum);
	}

}
