/*
 * A group of query conditions that share one fixed relation. The field list is mutable and
 * returned by reference, so callers such as DefaultQueryFilter.addFilter append to it directly.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件组：以同一关系连接的查询字段
 */
public class DefaultFieldLogic {

	private final FieldRelation relation;
	private final List<QueryField> fields = new ArrayList<>();

	public DefaultFieldLogic(FieldRelation relation) {
		this.relation = relation;
	}

	public FieldRelation getRelation() {
		return relation;
	}

	public List<QueryField> getFields() {
		return fields;
	}

}
