package com.pelratra.gray.api.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.List;

/**
 * JSON 工具（fastjson）
 */
public class JsonUtils {

	public static String objectToJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	/** 只输出 fields 指定的属性，fields 为 null 时输出全部 */
	public static String objectToJson(Object obj, String[] fields) {
		if (fields == null) {
			return JSON.toJSONString(obj);
		}
		return JSON.toJSONString(obj, new SimplePropertyPreFilter(fields));
	}

	/** 列表中 clazz 类型的元素只输出 fields 指定的属性，fields 为 null 时输出全部 */
	public static String objectToJson(List<?> list, Class<?> clazz, String[] fields) {
		if (fields == null) {
			return JSON.toJSONString(list);
		}
		return JSON.toJSONString(list, new SimplePropertyPreFilter(clazz, fields));
	}

	/** text 为 null 或格式有误时返回 null */
	public static <T> T jsonToObject(Class<T> clazz, String text) {
		if (text == null) {
			return null;
		}
		try {
			return JSON.parseObject(text, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
