/*
 * Formats and parses dates with a new SimpleDateFormat on every call, so no formatter is shared
 * between calls or threads. The public parse and formatChecking both go through the private parse.
 * That method returns null instead of throwing, and the public parse turns the null into a
 * ParseException.
 */
package com.pelratra.gray.api.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 严格解析，整个文本须符合 pattern */
	public static Date parse(String date, String pattern) throws ParseException {
		Date d = parse(date, pattern, false);
		if (d == null) {
			throw new ParseException("日期格式不符[" + pattern + "]: " + date, 0);
		}
		return d;
	}

	/** 当前日期 yyyyMMdd */
	public static String getNowDate() {
		return format(new Date(), "yyyyMMdd");
	}

	/** 当前时间 HHmmss */
	public static String getNowTime() {
		return format(new Date(), "HHmmss");
	}

	/** 整个文本能按 pattern 解析时为 true；严格时还须按 pattern 格式化后与原文相同 */
	public static boolean formatChecking(String date, String pattern, boolean lenient) {
		return parse(date, pattern, lenient) != null;
	}

	private static Date parse(String date, String pattern, boolean lenient) {
		if (date == null) {
			// A null date is not an error at this level: the public parse turns it into a
			// ParseException and formatChecking into false.
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(lenient);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(date, pos);
		// Trailing text is rejected; for example, "2024-01-02 10:11:12" with pattern yyyy-MM-dd
		// stops short of the end. In strict mode, text that parses but formats differently is also
		// rejected: with pattern MM/dd, the input 1/2 formats as 01/02.
		if (pos.getIndex() != date.length() || (!lenient && d != null && !f.format(d).equals(date))) {
			return null;
		}
		return d;
	}
}
