/*
 * Static helpers over Spring transaction synchronization for the current thread.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.IntConsumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务辅助类
 */
public class TransactionHelper {

	/**
	 * 当前线程是否处于事务中
	 */
	public static boolean inTransactionScope() {
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 事务完成后执行，参数为完成状态
	 */
	public static void doAfterCompletion(IntConsumer action) {
		// Spring throws IllegalStateException here when synchronization is not active, so check
		// inTransactionScope first. The status passed on is a TransactionSynchronization constant
		// such as STATUS_COMMITTED.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				action.accept(status);
			}
		});
	}

}
