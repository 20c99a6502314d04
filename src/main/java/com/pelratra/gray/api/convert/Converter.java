/*
 * Converts values to a target type. getConverter returns a new converter bound to the boxed
 * target, and convert dispatches on that type in to(). Each date conversion builds its own
 * SimpleDateFormat, so no formatter is shared between threads. A null value always converts to
 * null, and unsupported pairs throw IllegalArgumentException.
 */
package com.pelratra.gray.api.convert;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类型转换：在 String、Integer、Long、Double、BigDecimal、Boolean、日期类型与枚举之间转换，null 保持 null
 */
public class Converter<T> {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	private final Class<T> type;

	private Converter(Class<T> type) {
		this.type = type;
	}

	/**
	 * 取得目标类型的转换器，基本类型取其包装类型的转换器
	 */
	@SuppressWarnings("unchecked")
	public static <T> Converter<T> getConverter(Class<T> type) {
		// Builds a fresh instance on every call; nothing is cached.
		return new Converter<>((Class<T>) box(type));
	}

	public T convert(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<T> t = type == null ? this.type : (Class<T>) box(type);
		return t.cast(to(value, t));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object to(Object v, Class<?> t) {
		// A value that is already the target type, or a subtype of it, is returned unchanged.
		if (t.isInstance(v)) {
			return v;
		}
		if (t == String.class) {
			if (v instanceof Enum) {
				return ((Enum<?>) v).name();
			}
			if (v instanceof BigDecimal) {
				return ((BigDecimal) v).toPlainString();
			}
			if (v instanceof Date) {
				// Dates become text in the first pattern, yyyy-MM-dd HH:mm:ss.
				return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) v);
			}
			return v.toString();
		}
		if (t.isEnum()) {
			// Text is trimmed and must match a constant name exactly, or Enum.valueOf throws
			// IllegalArgumentException.
			String s = v instanceof Enum ? ((Enum<?>) v).name() : v.toString().trim();
			return Enum.valueOf((Class<Enum>) t, s);
		}
		if (t == Boolean.class) {
			if (v instanceof Number) {
				// Any nonzero number is true, so 2 gives true. Text other than "true" in any case
				// gives false.
				return ((Number) v).intValue() != 0;
			}
			return Boolean.valueOf(v.toString().trim());
		}
		if (Number.class.isAssignableFrom(t)) {
			if (v instanceof Boolean) {
				// A Boolean becomes 1 or 0 first, so true converts to Integer 1.
				v = (Boolean) v ? 1 : 0;
			}
			String s = v.toString().trim();
			// Blank text gives null rather than an exception. For example, "  " gives null, while
			// " 42 " gives 42 for Integer.
			if (!(v instanceof Number) && s.isEmpty()) {
				return null;
			}
			if (t == Integer.class) {
				// Numbers narrow through intValue, so 3.9 becomes 3.
				return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
			}
			if (t == Long.class) {
				return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
			}
			if (t == Double.class) {
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
			}
			if (t == BigDecimal.class) {
				// Parses the text form, so a Double 0.1 becomes BigDecimal 0.1. Number targets
				// other than these four fall through to the final exception.
				return new BigDecimal(s);
			}
		}
		if (Date.class.isAssignableFrom(t)) {
			long ms;
			if (v instanceof Date) {
				ms = ((Date) v).getTime();
			} else if (v instanceof Number) {
				// A number is read as epoch milliseconds.
				ms = ((Number) v).longValue();
			} else {
				String s = v.toString().trim();
				if (s.isEmpty()) {
					return null;
				}
				ms = parse(s).getTime();
			}
			if (t == Timestamp.class) {
				return new Timestamp(ms);
			}
			if (t == java.sql.Date.class) {
				return new java.sql.Date(ms);
			}
			return new Date(ms);
		}
		throw new IllegalArgumentException("不支持的类型转换: " + v.getClass().getName() + " -> " + t.getName());
	}

	private static Date parse(String s) {
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			// Parsing is strict and must consume the whole string. Text in yyyyMMdd form fails the
			// three earlier patterns and matches the last.
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("日期格式有误: " + s);
	}

	private static Class<?> box(Class<?> c) {
		// MethodType.wrap maps a primitive to its wrapper, for example long to Long, and leaves
		// other classes unchanged.
		return MethodType.methodType(c).wrap().returnType();
	}
}
