/*
 * Generates Hutool snowflake IDs as decimal strings.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID工具类
 */
public class UniqueIdUtil {

	/**
	 * 雪花算法ID
	 */
	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}

}
