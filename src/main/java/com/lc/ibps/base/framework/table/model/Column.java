/*
 * An immutable pairing of a column name with the bean property or map key that supplies its value.
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 列：列名与对应的属性名（或Map的key）
 */
public class Column {

	private final String name;
	private final String attrCode;

	public Column(String name, String attrCode) {
		this.name = name;
		this.attrCode = attrCode;
	}

	public String getName() {
		return name;
	}

	public String getAttrCode() {
		return attrCode;
	}

}
