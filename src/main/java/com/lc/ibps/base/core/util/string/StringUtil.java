/*
 * Null-safe string checks that delegate to Hutool StrUtil: empty means null or zero length, and
 * blank also counts whitespace-only text.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具类
 */
public class StringUtil {

	public static boolean isEmpty(CharSequence str) {
		return StrUtil.isEmpty(str);
	}

	public static boolean isBlank(CharSequence str) {
		return StrUtil.isBlank(str);
	}

	public static boolean isNotBlank(CharSequence str) {
		return StrUtil.isNotBlank(str);
	}

}
