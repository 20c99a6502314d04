/*
 * Base class for one bound SQL parameter. The setters fill index, name and getter before use. Each
 * subclass's set then reads its value through the getter and binds it to the statement.
 */
package com.pelratra.frame.xsql.parameter;

import java.sql.PreparedStatement;

/**
 * 一个SQL参数：JDBC位置index、SQL中的名称name，以及从参数对象取值的getter。
 */
public abstract class Parameter {
	protected int index;
	protected String name;
	protected FieldGetter getter;

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGetter(FieldGetter getter) {
		this.getter = getter;
	}

	/**
	 * 从params取值，转换后设置到ps的第index个参数。
	 */
	public abstract void set(PreparedStatement ps, Object params) throws Exception;
}
