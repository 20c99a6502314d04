/*
 * A checked exception that carries an ErrorCode and always reports the FAIL status, whatever the
 * code is.
 */
package com.pelratra.gray.api.exception;

import com.pelratra.gray.api.code.ErrorCode;
import com.pelratra.gray.api.enumi.enums.StatusEnum;

/**
 * 业务异常：交易失败，信息为错误码信息加提示
 */
public class BizException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ErrorCode error;

	public BizException(ErrorCode error) {
		this(error, null);
	}

	public BizException(ErrorCode error, String hint) {
		// The hint is appended with no separator, so message "X" and hint "Y" give "XY"; a null
		// error throws NullPointerException here.
		super(hint == null ? error.getMessage() : error.getMessage() + hint);
		this.error = error;
	}

	public ErrorCode getError() {
		return error;
	}

	public StatusEnum getStatus() {
		return StatusEnum.FAIL;
	}
}
