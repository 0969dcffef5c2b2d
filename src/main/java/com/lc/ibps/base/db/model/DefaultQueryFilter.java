/*
 * Holds optional paging plus one condition group, which starts as an empty AND group. addFilter
 * appends to whichever group is current, and hasFilter reports whether that group holds any
 * condition.
 */
package com.lc.ibps.base.db.model;

import cn.hutool.db.Page;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

/**
 * 默认查询过滤器：分页与条件组，供资源仓储读取
 */
public class DefaultQueryFilter implements QueryFilter {

	// 为null时不分页
	private Page page;
	private DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.AND);

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public DefaultFieldLogic getFieldLogic() {
		return fieldLogic;
	}

	/**
	 * Replacing the group discards earlier filters, and setting null makes addFilter and hasFilter
	 * throw NullPointerException.
	 */
	public void setFieldLogic(DefaultFieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	public void addFilter(String name, Object value, QueryOP op) {
		fieldLogic.getFields().add(new QueryField(name, value, op));
	}

	@Override
	public boolean hasFilter() {
		return !fieldLogic.getFields().isEmpty();
	}

}
