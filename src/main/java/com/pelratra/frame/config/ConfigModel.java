/*
 * A configuration row: key, value type name, value text, active state, description and platform
 * flag. ConfigDao returns rows of this type, and ConfigService trims the key, type and value
 * before adding them to Options.
 */
package com.pelratra.frame.config;

import com.pelratra.frame.dto.BaseDTO;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;
import com.pelratra.gray.api.enumi.enums.BooleanEnum;

public class ConfigModel extends BaseDTO {

	private static final long serialVersionUID = 1L;

	/** 配置项代码 */
	private String confKey;
	/** 配置项值类型 */
	private String confClazz;
	/** 配置项值 */
	private String confValue;
	/** 状态 */
	private ActiveStateEnum active;
	/** 配置项描述 */
	private String confDesc;
	/** 是否平台配置 */
	private BooleanEnum platformed;

	public final String getConfKey() {
		return confKey;
	}

	public final void setConfKey(String confKey) {
		this.confKey = confKey;
	}

	public final String getConfClazz() {
		return confClazz;
	}

	public final void setConfClazz(String confClazz) {
		this.confClazz = confClazz;
	}

	public final String getConfValue() {
		return confValue;
	}

	public final void setConfValue(String confValue) {
		this.confValue = confValue;
	}

	/**
	 * ConfigDao sets this field to ACTIVE on a query-parameter instance, which supplies the value
	 * for its active filter.
	 */
	public final ActiveStateEnum getActive() {
		return active;
	}

	public final void setActive(ActiveStateEnum active) {
		this.active = active;
	}

	public final String getConfDesc() {
		return confDesc;
	}

	public final void setConfDesc(String confDesc) {
		this.confDesc = confDesc;
	}

	public final BooleanEnum getPlatformed() {
		return platformed;
	}

	public final void setPlatformed(BooleanEnum platformed) {
		this.platformed = platformed;
	}

}
