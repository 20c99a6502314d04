/*
 * A two-constant yes or no flag, for places where a value is kept by constant name.
 */
package com.pelratra.gray.api.enumi.enums;

/**
 * 是否标志
 */
public enum BooleanEnum {
	TRUE, FALSE
}
