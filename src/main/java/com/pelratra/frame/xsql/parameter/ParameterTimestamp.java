/*
 * Binds one Timestamp parameter, converting the value the getter fetches from the parameter object
 * before setting it at its index.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class ParameterTimestamp extends Parameter {
	private Converter<Timestamp> converter = Converter.getConverter(Timestamp.class);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setTimestamp(index, converter.convert(v, Timestamp.class));
	}
}
