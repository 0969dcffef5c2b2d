/*
 * Base class for startup work that runs on every context-refresh event, either inline or once
 * after a delay on a background timer.
 */
package com.lc.ibps.base.core.bootstrap;

import java.util.Timer;
import java.util.TimerTask;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * 启动初始化
 * <pre>
 * 上下文刷新后按getOrder()顺序执行initialize()；延迟为-1时立即执行，否则延迟毫秒后执行
 * </pre>
 */
public abstract class AbstractInitializable implements ApplicationListener<ContextRefreshedEvent>, Ordered {

	/**
	 * 初始化类型
	 */
	public abstract String getType();

	/**
	 * 延迟执行的毫秒数，-1为立即执行
	 */
	public abstract long getDelay();

	/**
	 * 初始化
	 */
	public abstract void initialize();

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Any negative value runs inline, not only -1.
		if (getDelay() < 0) {
			initialize();
			return;
		}
		// Each event creates a new daemon Timer named by getType(), so a pending run won't keep
		// the JVM alive.
		new Timer(getType(), true).schedule(new TimerTask() {
			@Override
			public void run() {
				initialize();
			}
		}, getDelay());
	}

}
