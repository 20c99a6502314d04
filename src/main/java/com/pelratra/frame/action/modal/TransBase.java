/*
 * Mutable base for transaction messages. It holds the server and log ids, transaction number, date
 * and time, status, return code and message, and the TCC progress fields. Because it extends
 * BaseDTO, it also carries create and update times and prints through BaseDTO's reflective
 * toString. Every member is a plain get/set pair with no validation, so any value, including null,
 * is stored as given.
 */
package com.pelratra.frame.action.modal;

import com.pelratra.frame.dto.BaseDTO;
import com.pelratra.gray.api.enumi.enums.StatusEnum;

/**
 * 交易报文父类：交易流水、状态、应答码及TCC事务进度
 */
public class TransBase extends BaseDTO {

	/**
	 * Kept fixed so that objects serialized before a field was added still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** 服务器ID */
	private String serverId;
	/** 日志流水号 */
	private String logId;
	/** 交易状态 */
	private StatusEnum status;
	/** 应答码 */
	private String retCode;
	/** 应答信息 */
	private String retMsg;
	/** 交易流水号 */
	private String txnNo;
	/** 交易日期 yyyyMMdd */
	private String txnDate;
	/** 交易时间 HHmmss */
	private String txnTime;
	/** TCC当前步骤 */
	private int tccCurrent;
	/** TCC当前步骤状态 */
	private StatusEnum tccStepStatus;
	/** TCC当前步骤时间 */
	private Long tccStepTime;
	/** TCC事务所在数据源 */
	private int tccSharding;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public String getTxnNo() {
		return txnNo;
	}

	public void setTxnNo(String txnNo) {
		this.txnNo = txnNo;
	}

	public String getTxnDate() {
		return txnDate;
	}

	public void setTxnDate(String txnDate) {
		this.txnDate = txnDate;
	}

	public String getTxnTime() {
		return txnTime;
	}

	public void setTxnTime(String txnTime) {
		this.txnTime = txnTime;
	}

	/**
	 * A primitive int, so a message whose step was never set reports 0, not null.
	 */
	public int getTccCurrent() {
		return tccCurrent;
	}

	public void setTccCurrent(int tccCurrent) {
		this.tccCurrent = tccCurrent;
	}

	public StatusEnum getTccStepStatus() {
		return tccStepStatus;
	}

	public void setTccStepStatus(StatusEnum tccStepStatus) {
		this.tccStepStatus = tccStepStatus;
	}

	/**
	 * Boxed Long, unlike the int TCC fields, so an unset step time reads null and callers must
	 * check before unboxing.
	 */
	public Long getTccStepTime() {
		return tccStepTime;
	}

	public void setTccStepTime(Long tccStepTime) {
		this.tccStepTime = tccStepTime;
	}

	/**
	 * A primitive int, so a message that never had a sharding set reports data source 0.
	 */
	public int getTccSharding() {
		return tccSharding;
	}

	public void setTccSharding(int tccSharding) {
		this.tccSharding = tccSharding;
	}
}
