/*
 * A validator holding a validation definition of type T.
 */
package com.lc.ibps.base.framework.validation;

/**
 * 验证器
 */
public interface IValidator<T> {

	T getValidation();

	IValidator<T> setValidation(T validation);

	/**
	 * 跳过验证
	 */
	IValidator<T> setSkipValidation();

}
