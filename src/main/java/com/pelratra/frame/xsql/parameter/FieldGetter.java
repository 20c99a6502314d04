/*
 * Abstract reader that fetches one parameter value from a caller-supplied parameters object.
 */
package com.pelratra.frame.xsql.parameter;

public abstract class FieldGetter {
	public abstract Object get(Object params);
}
