/*
 * Transaction lifecycle states; a BizException always reports FAIL through getStatus.
 */
package com.pelratra.gray.api.enumi.enums;

/**
 * 交易状态
 */
public enum StatusEnum {
	INIT, PENDING, PROCESSING, SUCCESS, FAIL, UNKNOWN, RECOVERING
}
