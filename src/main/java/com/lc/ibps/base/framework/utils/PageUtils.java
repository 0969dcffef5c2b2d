/*
 * Splits an array into consecutive chunks.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分页工具类
 */
public class PageUtils {

	/**
	 * 将数组按每页size个切分
	 */
	public static <T> List<T[]> getAllPageDatas(int size, T[] datas) {
		List<T[]> pages = new ArrayList<>();
		// size must be positive. With size 2 and five items the chunks are [0,2), [2,4) and [4,5),
		// and an empty array gives an empty list.
		for (int from = 0; from < datas.length; from += size) {
			pages.add(Arrays.copyOfRange(datas, from, Math.min(from + size, datas.length)));
		}
		return pages;
	}

}
