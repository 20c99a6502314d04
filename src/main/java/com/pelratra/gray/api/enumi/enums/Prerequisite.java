/*
 * Plain constants with no fields or methods; callers compare them by identity.
 */
package com.pelratra.gray.api.enumi.enums;

/**
 * 参数检查的前提条件：关联字段须非空（NOTNULL）或可空（NULLABLE），DEFAULT 表示无前提
 */
public enum Prerequisite {
	DEFAULT, NOTNULL, NULLABLE
}
