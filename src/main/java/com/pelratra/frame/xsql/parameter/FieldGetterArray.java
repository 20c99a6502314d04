/*
 * Positional getter. params must be an Object[] long enough for index, or the cast or the access
 * throws.
 */
package com.pelratra.frame.xsql.parameter;

/**
 * 按位置取值：参数对象是Object[]，取第index个元素。
 */
public class FieldGetterArray extends FieldGetter {
	private int index;

	public FieldGetterArray(int index) {
		this.index = index;
	}

	public Object get(Object params) {
		return ((Object[]) params)[index];
	}
}
