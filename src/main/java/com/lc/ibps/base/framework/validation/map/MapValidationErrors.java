package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.ValidationErrors;

/**
 * Map数据的验证错误
 */
public class MapValidationErrors extends ValidationErrors {

}
