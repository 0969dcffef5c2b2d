/*
 * Reads a UTF-8 classpath resource into one string through Hutool ResourceUtil.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.io.resource.ResourceUtil;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 读取类路径下的文件（UTF-8），不存在时抛出异常
	 */
	public static String readByClassPath(String path) {
		return ResourceUtil.readUtf8Str(path);
	}

}
