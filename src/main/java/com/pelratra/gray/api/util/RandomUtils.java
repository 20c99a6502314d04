package com.pelratra.gray.api.util;

import java.util.UUID;

/**
 * 随机工具
 */
public class RandomUtils {

	/** 当前毫秒数后接随机 UUID 的 32 位十六进制 */
	public static String getUUIDByTimeMillis() {
		return System.currentTimeMillis() + UUID.randomUUID().toString().replace("-", "");
	}
}
