/*
 * Lists the instance fields of a class and its superclasses for reflective reads and writes, for
 * example by XmlUtils.toXml.
 */
package com.pelratra.gray.api.util;

import com.pelratra.gray.api.modal.KField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bean 反射工具
 */
public class BeanUtils {

	/**
	 * 类及其父类的非静态字段（已设为可访问），按父类在前排列，同名时取子类字段
	 */
	public static Map<String, KField> getFields3(Class<?> clazz) {
		Deque<Class<?>> classes = new ArrayDeque<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			// push puts each superclass at the head, so the loop below runs from the topmost class
			// down to clazz.
			classes.push(c);
		}
		Map<String, KField> map = new LinkedHashMap<>();
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				// Static and synthetic fields are skipped.
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				// A LinkedHashMap keeps the first insertion position, so a subclass field that
				// hides a parent field takes the parent's slot but replaces its value.
				map.put(f.getName(), new KField(f));
			}
		}
		return map;
	}
}
