/*
 * A validator for map data that holds a definition of type T.
 */
package com.lc.ibps.base.framework.validation.map;

/**
 * Map数据的验证器
 */
public interface IMapValidator<T> {

	T getValidation();

	void setValidation(T validation);

}
