/*
 * One query condition made of a column, a value and an operator, rendered as a JDBC fragment with
 * placeholders.
 */
package com.lc.ibps.api.base.query;

import java.util.Collection;
import java.util.Collections;

/**
 * 查询字段：列、值与操作符
 */
public class QueryField {

	private final String field;
	private final Object value;
	private final QueryOP op;

	public QueryField(String field, Object value, QueryOP op) {
		this.field = field;
		this.value = value;
		this.op = op;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * JDBC条件，如 name_ = ?；列表值为 name_ in (?,?)
	 */
	public String getJdbcSql() {
		// An INSTEAD_IN value must be a Collection, and three elements give "name_ in (?,?,?)".
		// Any other operator yields "= ?".
		if (QueryOP.INSTEAD_IN == op) {
			return field + " in (" + String.join(",", Collections.nCopies(((Collection<?>) value).size(), "?")) + ")";
		}
		return field + " = ?";
	}

}
