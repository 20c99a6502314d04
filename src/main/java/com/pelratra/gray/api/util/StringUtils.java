package com.pelratra.gray.api.util;

/**
 * 字符串工具
 */
public class StringUtils {

	/** null 或空串 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** 在 s 右边补字符 c 到长度 len，已够长时原样返回 */
	public static String rightFixedChar(String s, char c, int len) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}
}
