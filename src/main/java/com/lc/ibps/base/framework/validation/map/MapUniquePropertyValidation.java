/*
 * Uniqueness rule for map-shaped rows. Besides the primary-key and unique columns handed to
 * UniquePropertyValidation, it names the table and extra QueryField conditions, keeping the list
 * as given.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;

import java.util.List;

import org.springframework.validation.ObjectError;

/**
 * Map数据的唯一性属性验证的定义：另有表与过滤条件
 */
public class MapUniquePropertyValidation extends UniquePropertyValidation {

	private final Table table;
	private final List<QueryField> filterProperties;

	public MapUniquePropertyValidation(String name, String fullName, Table table, Column pkProperty,
			List<Column> uniqueProperties, List<QueryField> filterProperties) {
		super(name, fullName, pkProperty, uniqueProperties);
		this.table = table;
		this.filterProperties = filterProperties;
	}

	public Table getTable() {
		return table;
	}

	public List<QueryField> getFilterProperties() {
		return filterProperties;
	}

	/**
	 * The error's object name is the full entity name, and its default message reports that no
	 * jdbcTemplate was set for that entity's uniqueness check.
	 */
	public ObjectError createJdbcTemplateNullError() {
		return new ObjectError(getFullName(), "实体[" + getFullName() + "]的唯一性验证未设置jdbcTemplate");
	}

}
