/*
 * Static helpers that map between underscore and camel-case names. XsqlHelper uses javaToSql to
 * name insert columns, and XsqlImpl uses sqlToJava to match result columns to bean fields.
 */
package com.pelratra.frame.xsql;

/**
 * SQL名称与Java名称的转换。
 */
public class XsqlUtils {
	/**
	 * 下划线命名转驼峰命名：task_group → taskGroup
	 */
	public static String sqlToJava(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean up = false;
		for (char c : name.toCharArray()) {
			if (c == '_') {
				// An underscore is dropped and only flags the next character, so repeated or
				// trailing underscores vanish: a__b becomes aB.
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
				// Every capital adds an underscore, including a leading one: URL becomes _u_r_l.
				sb.append('_').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
