/*
 * Constants are stored and matched by name; for example, the t_config active column holds 'ACTIVE'
 * or 'DEACTIVE'.
 */
package com.pelratra.gray.api.enumi.enums;

/**
 * 有效状态
 */
public enum ActiveStateEnum {
	ACTIVE, DEACTIVE
}
