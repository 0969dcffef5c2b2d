/*
 * An immutable holder for a table name.
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 表
 */
public class Table {

	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
