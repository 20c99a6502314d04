/*
 * Reads a column as a timestamp and returns a plain java.util.Date with the same milliseconds,
 * passing SQL NULL through as null.
 */
package com.pelratra.frame.xsql.result.column;

import java.sql.ResultSet;
import java.util.Date;

public class ColumnReaderDate implements ColumnReader {

	public Date read(ResultSet rs, int column) throws Exception {
		java.util.Date d = rs.getTimestamp(column);
		if (d == null) {
			return null;
		}
		return new Date(d.getTime());
	}

}
