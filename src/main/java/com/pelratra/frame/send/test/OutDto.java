/*
 * JSON response body. length is a primitive int, so a new object reads 0, and status reads null.
 */
package com.pelratra.frame.send.test;

/**
 * HaClientTest的响应JSON对象
 */
public class OutDto {
	private int length;
	private String status;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
