/*
 * Carries one row of the sequence table: its name, its current value and a maximum, each behind a
 * final getter and setter.
 */
package com.pelratra.frame.sequence.modal;

import com.pelratra.frame.dto.BaseDTO;

/**
 * 序列生成器实体类
 * 
 */
public class SequenceModel extends BaseDTO {
	private static final long serialVersionUID = 1L;
	/** 序列名称 */
	private String name;
	/**  序列当前值 */
	private long value;
	/** 序列最大值 */
	private long seqMax;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * SequenceDao.getCurrentValueForUpdate returns this value as read from the locked row.
	 */
	public final long getValue() {
		return value;
	}

	public final void setValue(long value) {
		this.value = value;
	}

	public final long getSeqMax() {
		return seqMax;
	}

	public final void setSeqMax(long seqMax) {
		this.seqMax = seqMax;
	}

}
