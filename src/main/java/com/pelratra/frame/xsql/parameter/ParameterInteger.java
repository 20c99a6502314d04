/*
 * Binds one int parameter; the converter is looked up for primitive int, while convert targets the
 * Integer wrapper.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.PreparedStatement;

public class ParameterInteger extends Parameter {
	private Converter<Integer> converter = Converter.getConverter(Integer.TYPE);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setInt(index, converter.convert(v, Integer.class));
	}
}
