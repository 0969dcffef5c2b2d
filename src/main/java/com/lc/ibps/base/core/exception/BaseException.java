/*
 * Unchecked exception that lets callers rethrow failures, such as JSON processing errors, without
 * declaring them; each constructor just forwards its arguments.
 */
package com.lc.ibps.base.core.exception;

/**
 * 基础异常
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
