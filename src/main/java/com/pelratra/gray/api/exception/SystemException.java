/*
 * A checked exception that carries only a message, with no error code or status.
 */
package com.pelratra.gray.api.exception;

/**
 * 系统异常（配置错误、调度器状态不符等）
 */
public class SystemException extends Exception {
	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}
}
