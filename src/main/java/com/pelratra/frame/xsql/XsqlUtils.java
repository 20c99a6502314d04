package com.pelratra.frame.xsql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL名称与Java名称的转换，以及Bean字段的缓存。
 */
public class XsqlUtils {
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/**
	 * 下划线命名转驼峰命名：task_group → taskGroup
	 */
	public static String sqlToJava(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean up = false;
		for (char c : name.toCharArray()) {
			if (c == '_') {
				up = true;
			} else {
				sb.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 驼峰命名转下划线命名：taskGroup → task_group
	 */
	public static String javaToSql(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 4);
		for (char c : name.toCharArray()) {
			if (Character.isUpperCase(c)) {
				sb.append('_').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 类及其父类的非静态字段（字段名 → 字段），子类字段优先，已设为可访问。
	 */
	public static Map<String, Field> getFields(Class<?> clazz) {
		return FIELDS.computeIfAbsent(clazz, c -> {
			Map<String, Field> map = new LinkedHashMap<String, Field>();
			for (Class<?> cs = c; cs != null && cs != Object.class; cs = cs.getSuperclass()) {
				for (Field f : cs.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || map.containsKey(f.getName()))
						continue;
					f.setAccessible(true);
					map.put(f.getName(), f);
				}
			}
			return Collections.unmodifiableMap(map);
		});
	}
}
