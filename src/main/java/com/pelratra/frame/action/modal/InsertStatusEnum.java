package com.pelratra.frame.action.modal;

/**
 * Outcome of an insert. REPEAT marks a repeated insert, which is kept apart from FAIL.
 */
public enum InsertStatusEnum {

	/** 成功 */
	SUCCESS,
	/** 重复插入 */
	REPEAT,
	/** 失败 */
	FAIL;

}
