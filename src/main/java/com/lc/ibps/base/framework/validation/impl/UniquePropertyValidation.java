/*
 * Describes one uniqueness rule (entity name, full name, primary-key column and the columns whose
 * values must be unique) and builds the Spring ObjectError for each way the rule can fail. The
 * three data error factories differ only in which columns they report and in the reason text. All
 * of them go through createError, which reads each column's attribute from the data object.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.bean.BeanUtil;

import com.lc.ibps.base.framework.table.model.Column;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

/**
 * 唯一性属性验证的定义：实体、主键与唯一属性，及其错误
 */
public class UniquePropertyValidation {

	private final String name;
	private final String fullName;
	private final Column pkProperty;
	private final List<Column> uniqueProperties;

	public UniquePropertyValidation(String name, String fullName, Column pkProperty, List<Column> uniqueProperties) {
		this.name = name;
		this.fullName = fullName;
		this.pkProperty = pkProperty;
		this.uniqueProperties = uniqueProperties;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	/**
	 * This is the only error here that wraps no data object, so it is not tied to any row.
	 */
	public ObjectError createRepositoryNullError() {
		return new ObjectError(fullName, "实体[" + fullName + "]的唯一性验证未设置repository");
	}

	/**
	 * 同一批数据中唯一值重复
	 */
	public ObjectError createUniquePropertyMultipleError(Object dataObject) {
		// Reports every unique column of the rule, not a subset chosen by the caller.
		return createError(dataObject, uniqueProperties, "在本批数据中重复");
	}

	/**
	 * 唯一值已被使用（其他验证正在使用）
	 */
	public ObjectError createUniquePropertyConcurrentError(Object dataObject, List<Column> columns) {
		return createError(dataObject, columns, "已被使用");
	}

	/**
	 * 唯一值已存在
	 */
	public ObjectError createUniquePropertyExistError(Object dataObject, List<Column> columns) {
		return createError(dataObject, columns, "已存在");
	}

	protected ObjectError createError(Object dataObject, List<Column> columns, String reason) {
		// Names and values are comma-joined in the same column order, so the Nth name pairs with
		// the Nth value. Through String.valueOf, a missing value prints as the text null.
		String names = columns.stream().map(Column::getName).collect(Collectors.joining(","));
		String values = columns.stream().map(c -> String.valueOf(BeanUtil.getFieldValue(dataObject, c.getAttrCode())))
				.collect(Collectors.joining(","));
		ObjectError error = new ObjectError(fullName,
				"实体[" + fullName + "]的唯一属性[" + names + "]的值[" + values + "]" + reason);
		// Stores the data object as the error's source (Spring's wrap/unwrap), so the failing row
		// can be recovered from the error.
		error.wrap(dataObject);
		return error;
	}

}
