/*
 * An immutable key/value pair passed to SpiTenantService, with a Builder that collects pairs in
 * insertion order into an array.
 */
package com.lc.ibps.base.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作参数：key为数据源别名，value为schema
 */
public class OperatorParamter {

	private final String key;
	private final String value;

	public OperatorParamter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public static class Builder {

		private final List<OperatorParamter> paramters = new ArrayList<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, String value) {
			paramters.add(new OperatorParamter(key, value));
			return this;
		}

		/**
		 * Each call returns a new array of the pairs added so far, and an unused builder gives an
		 * empty array.
		 */
		public OperatorParamter[] build() {
			return paramters.toArray(new OperatorParamter[0]);
		}

	}

}
