package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.PreparedStatement;

/**
 * Binds one String parameter, converting whatever the getter returns to String before setting it
 * at its index.
 */
public class ParameterString extends Parameter {
	private Converter<String> converter = Converter.getConverter(String.class);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setString(index, converter.convert(v, String.class));
	}
}
