/*
 * Reads a single column value, by one-based column position, from a result set.
 */
package com.pelratra.frame.xsql.result.column;

import java.sql.ResultSet;

public interface ColumnReader {

	public Object read(ResultSet rs, int column) throws Exception;
	
}
