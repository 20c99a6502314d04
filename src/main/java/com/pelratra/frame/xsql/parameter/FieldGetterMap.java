/*
 * Named getter. params must be a Map; a missing key reads null, the same as a key mapped to null.
 */
package com.pelratra.frame.xsql.parameter;

import java.util.Map;

/**
 * 按名称取值：参数对象是Map，键为SQL中的参数名。
 */
public class FieldGetterMap extends FieldGetter {
	private String name;

	public FieldGetterMap(String name) {
		this.name = name;
	}

	public Object get(Object params) {
		return ((Map<?, ?>) params).get(name);
	}
}
