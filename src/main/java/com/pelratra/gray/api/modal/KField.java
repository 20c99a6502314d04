/*
 * Pairs a reflected field with its Parameter annotation, which is looked up once at construction;
 * both fields are public and can be reassigned.
 */
package com.pelratra.gray.api.modal;

import com.pelratra.gray.api.annotation.Parameter;

import java.lang.reflect.Field;

/**
 * 字段及其 {@link Parameter} 注解（没有时为 null）
 */
public class KField {
	public Field field;
	public Parameter annotation;

	public KField(Field field) {
		this.field = field;
		this.annotation = field.getAnnotation(Parameter.class);
	}
}
