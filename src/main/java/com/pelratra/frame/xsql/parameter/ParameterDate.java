/*
 * Binds one java.sql.Date parameter, converting the value the getter fetches from the parameter
 * object before setting it.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.Date;
import java.sql.PreparedStatement;

public class ParameterDate extends Parameter {
	private Converter<Date> converter = Converter.getConverter(Date.class);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setDate(index, converter.convert(v, Date.class));
	}
}
