/*
 * Keeps the Spring ApplicationContext in a static field that Spring fills through
 * setApplicationContext, so static code can look up beans and Environment properties. The class
 * must be registered as a bean and the context refreshed before any static getter runs, because
 * every getter reads that static field.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 应用上下文工具类
 */
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	public static Object getBean(String beanId) {
		return context.getBean(beanId);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	/**
	 * 应用名称
	 */
	public static String getApplicationName() {
		return context.getEnvironment().getProperty("spring.application.name");
	}

}
