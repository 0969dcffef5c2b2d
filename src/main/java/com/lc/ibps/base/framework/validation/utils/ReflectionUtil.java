/*
 * Reads a field through Hutool reflection and returns an empty string in place of null.
 */
package com.lc.ibps.base.framework.validation.utils;

import cn.hutool.core.util.ReflectUtil;

/**
 * 反射工具类
 */
public class ReflectionUtil {

	/**
	 * 字段值，为null时返回空字符串
	 */
	public static Object getFieldValueIfNullReturnDefault(Object obj, String fieldName) {
		Object value = ReflectUtil.getFieldValue(obj, fieldName);
		return value == null ? "" : value;
	}

}
