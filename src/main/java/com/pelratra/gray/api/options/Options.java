/*
 * Holds configuration values by key. Each value is converted from text only once, in add, using a
 * type name, and the generic get methods cast it back for the reader. Both OptionLoader and the
 * services reloaded from the database write into one shared instance.
 */
package com.pelratra.gray.api.options;

import com.pelratra.gray.api.convert.Converter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置项：键到已按类型转换的值
 */
public class Options {
	private final Map<String, Object> map = new HashMap<>();

	/** 配置值，不存在时为 null */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked: if T is wrong, a ClassCastException appears at the caller's
		// assignment, not here.
		return (T) map.get(key);
	}

	/** 配置值，不存在时为 def */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T def) {
		Object value = map.get(key);
		// A key stored with a null value also gives def.
		return value == null ? def : (T) value;
	}

	/**
	 * 按类型名转换文本后存入：String、Integer、Long、Double、Boolean、BigDecimal、Class（值为类名）用简单名，
	 * 其他类型用完整类名（枚举取同名常量）
	 */
	public void add(String key, String clazz, String value) throws ClassNotFoundException {
		Object v;
		// A null clazz throws NullPointerException from the switch on a string.
		switch (clazz) {
		case "String":
			// String values are stored as given, without trimming.
			v = value;
			break;
		case "Integer":
			v = convert(value, Integer.class);
			break;
		case "Long":
			v = convert(value, Long.class);
			break;
		case "Double":
			v = convert(value, Double.class);
			break;
		case "Boolean":
			v = convert(value, Boolean.class);
			break;
		case "BigDecimal":
			v = convert(value, BigDecimal.class);
			break;
		case "Class":
			// The value is trimmed and the class is initialised through the shared loader; for
			// example, "java.lang.String" stores String.class.
			v = Class.forName(value.trim(), true, JavaPackageExplorer.classLoader());
			break;
		default:
			// Any other type must be a fully qualified class name that the same loader can find,
			// otherwise ClassNotFoundException.
			v = convert(value, Class.forName(clazz, true, JavaPackageExplorer.classLoader()));
		}
		// Adding a key again replaces the earlier value.
		map.put(key, v);
	}

	private static <T> T convert(String value, Class<T> type) {
		return Converter.getConverter(type).convert(value, type);
	}
}
