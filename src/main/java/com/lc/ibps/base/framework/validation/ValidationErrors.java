/*
 * Collects validation errors and uses the objects wrapped in them to separate valid data from
 * invalid data.
 */
package com.lc.ibps.base.framework.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

/**
 * 验证错误，每个错误关联其数据对象（ObjectError.wrap）
 */
public class ValidationErrors {

	private final List<ObjectError> errors = new ArrayList<>();

	public List<ObjectError> getErrors() {
		return errors;
	}

	public void addError(ObjectError error) {
		errors.add(error);
	}

	public void addErrors(List<ObjectError> errors) {
		this.errors.addAll(errors);
	}

	/**
	 * 过滤出没有错误的数据对象
	 */
	public <T> List<T> filterValidObjects(List<T> dataObjects) {
		// This is an identity set, so only the exact wrapped instances are removed, not copies
		// that are equal to them.
		Set<Object> invalids = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ObjectError error : errors) {
			// Errors without a wrapped source are skipped. Data [a, b, c] with one error wrapping
			// b yields a new list [a, c].
			if (error.contains(Object.class)) {
				invalids.add(error.unwrap(Object.class));
			}
		}
		return dataObjects.stream().filter(o -> !invalids.contains(o)).collect(Collectors.toList());
	}

}
