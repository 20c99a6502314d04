/*
 * Builds one result of type T from a JDBC ResultSet.
 */
package com.pelratra.frame.xsql.result;

import java.sql.ResultSet;

public abstract class ResultHandler<T> {

	public abstract T build(ResultSet rs) throws Exception;
	
}
