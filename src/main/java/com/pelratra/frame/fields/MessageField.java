/*
 * Read-only holder for one field's protocol checks; the class offers only getters. check, require,
 * notEmpty and maxSize are boxed, so an unset one reads null. minSize is an int, so an unset one
 * reads 0.
 */
package com.pelratra.frame.fields;

import java.util.regex.Pattern;

/**
 * 报文字段协议配置项，每个声明的字段对应协议XML节点的一个属性
 */
public class MessageField {
	/** 是否检查 */
	private Boolean check;
	/** 是否必输 */
	private Boolean require;
	/** 空白串是否非法 */
	private Boolean notEmpty;
	/** 最小长度 */
	private int minSize;
	/** 最大长度 */
	private Integer maxSize;
	/** 正则限定 */
	private Pattern pattern;

	public Boolean getCheck() {
		return check;
	}

	public Boolean getRequire() {
		return require;
	}

	public Boolean getNotEmpty() {
		return notEmpty;
	}

	public int getMinSize() {
		return minSize;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public Pattern getPattern() {
		return pattern;
	}
}
