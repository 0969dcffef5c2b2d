/*
 * Converts objects to and from JSON with one shared ObjectMapper, rethrowing Jackson's checked
 * processing errors as unchecked BaseException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON工具类
 */
public class JacksonUtil {

	/**
	 * Shared by every call; ObjectMapper is thread-safe once configured, and nothing here
	 * reconfigures it.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static boolean isNotEmpty(Object o) {
		return BeanUtils.isNotEmpty(o);
	}

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

}
