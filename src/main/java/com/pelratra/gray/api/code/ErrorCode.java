/*
 * Enum whose constant names carry both code and text. The constructor splits each name at its
 * first underscore.
 */
package com.pelratra.gray.api.code;

/**
 * 错误码：常量名为"码_信息"，SUCCESS_0000 等的码是下划线后的数字
 */
public enum ErrorCode {
	SUCCESS_0000("交易成功"),
	PROCESSING_0002("交易处理中"),
	UNKNOWN_0003("交易结果未知"),
	CK1002_接口版本错误,
	CK1003_请求参数缺失,
	CK1004_请求参数错误,
	CK1005_参数长度超限,
	CK1006_参数格式错误,
	CK1007_参数字段小于规定长度,
	CK1008_参数字段超长,
	PE9001_未知请求交易,
	PE9002_读入请求报文失败,
	PE9900_系统异常;

	private final String code;
	private final String message;

	private ErrorCode() {
		this(null);
	}

	private ErrorCode(String message) {
		String[] parts = name().split("_", 2);
		// SUCCESS_0000 has a numeric tail, so its code is 0000 and its message is the one given.
		// CK1003_请求参数缺失 gives code CK1003 and message 请求参数缺失.
		boolean numeric = parts[1].matches("\\d+");
		this.code = numeric ? parts[1] : parts[0];
		this.message = message != null ? message : parts[1];
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
