/*
 * Reads a column through getString, which gives null for SQL NULL.
 */
package com.pelratra.frame.xsql.result.column;

import java.sql.ResultSet;

public class ColumnReaderString implements ColumnReader {

	public String read(ResultSet rs, int column) throws Exception {
		return rs.getString(column);
	}
}
