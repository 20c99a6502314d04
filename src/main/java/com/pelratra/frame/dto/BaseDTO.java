/*
 * Serializable base for transfer objects that holds create and update Date fields. It gives every
 * subclass a toString that reads the runtime object's fields reflectively through ToStringBuilder,
 * using a custom style.
 */
package com.pelratra.frame.dto;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 数据传输对象基类，记录创建及更新时间
 */
public class BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 创建时间 */
	private Date createTime;
	/** 更新时间 */
	private Date updateTime;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * It reflects on the runtime object, so subclasses such as TransBase and Task get their own
	 * fields printed without overriding this.
	 */
	@Override
	public String toString() {
		// 跳过空字段，超长字符串截断
		return ToStringBuilder.reflectionToString(this, SkipNullToStringStyle.SKIP_NULL_STYLE);
	}
}
