/*
 * Builds commons-lang object descriptions that leave out null fields and cut long strings, using
 * the short class name and no identity hash code.
 */
package com.pelratra.frame.dto;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 对象的描述信息，跳过空的字段
 */
public class SkipNullToStringStyle extends ToStringStyle {

    private static final long serialVersionUID = -2806925237316387124L;

    public static final SkipNullToStringStyle SKIP_NULL_STYLE = new SkipNullToStringStyle();


    public static final int MAX_FIELD_SIZE = 20 * 1024;

    @Override
    public void append(StringBuffer buffer, String fieldName, Object value, Boolean fullDetail) {
        // Returning before super.append drops the field name as well as the value, so null fields
        // vanish from the output.
        if (value == null) {
            return;
        }
        if (value instanceof String) {
            String val = (String) value;
            if (val.length() > MAX_FIELD_SIZE) {
                // For example, a 20,500-character string keeps its first 20,480 characters,
                // followed by "(IGNOR20)".
                value = String.format("%s(IGNOR%d)", val.substring(0, MAX_FIELD_SIZE), val.length() - MAX_FIELD_SIZE);
            }
        }

        super.append(buffer, fieldName, value, fullDetail);
    }

    public SkipNullToStringStyle() {
        super();
        setUseShortClassName(true);
        setUseIdentityHashCode(false);
    }
}
