package com.pelratra.gray.api.annotation;

import com.pelratra.gray.api.enumi.enums.Prerequisite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求参数字段的检查规则
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
	/** 是否可空 */
	boolean nullable() default true;

	/** 整个值须匹配的正则，默认接受任何文本 */
	String regex() default "(?s).*";

	/** 最大长度 */
	int length() default Integer.MAX_VALUE;

	/** 关联字段 name 的前提条件 */
	Prerequisite pre() default Prerequisite.DEFAULT;

	/** 关联字段名 */
	String name() default "";
}
