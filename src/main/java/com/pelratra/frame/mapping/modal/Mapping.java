/*
 * Holds one row of t_mapping as read by MappingDao. MappingService.load joins channel, origClazz
 * and origValue into the lookup key, and stores clazz and value as the target. active decides
 * whether the row is loaded. The accessors are final, so subclasses cannot change how these fields
 * are read or written.
 */
package com.pelratra.frame.mapping.modal;

import com.pelratra.frame.dto.BaseDTO;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;

public class Mapping extends BaseDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * 渠道号，参数映射渠道标识，ALL为不区分
	 */
	private String channel;
	/**
	 * 原始类型名称，主要用于校验，请保证与配置中心代码一致
	 */
	private String origClazz;
	/**
	 * 原始值
	 */
	private String origValue;
	/**
	 * 目标类型名称，请保证与配置中心代码一致
	 */
	private String clazz;
	/**
	 * 目标值
	 */
	private String value;
	/**
	 * 状态，激活状态ACTIVE，非激活状态DEACTIVE
	 */
	private ActiveStateEnum active;

	public final String getChannel() {
		return channel;
	}

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final String getOrigClazz() {
		return origClazz;
	}

	public final void setOrigClazz(String origClazz) {
		this.origClazz = origClazz;
	}

	public final String getOrigValue() {
		return origValue;
	}

	public final void setOrigValue(String origValue) {
		this.origValue = origValue;
	}

	public final String getClazz() {
		return clazz;
	}

	public final void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * Only ACTIVE rows are loaded; rows with null or any other state are ignored.
	 */
	public final ActiveStateEnum getActive() {
		return active;
	}

	public final void setActive(ActiveStateEnum active) {
		this.active = active;
	}

}
