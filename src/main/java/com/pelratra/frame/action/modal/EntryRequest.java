/*
 * Plain mutable holder for one incoming request: action name, request UUID and request content.
 * Each getter returns whatever its setter last stored, and null if it was never set.
 */
package com.pelratra.frame.action.modal;

/**
 * 交易请求入口：交易名称、请求流水UUID及请求报文
 */
public class EntryRequest {

	/** 交易名称 */
	private String actionName;
	/** 请求唯一标识 */
	private String UUID;
	/** 请求报文 */
	private String content;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
