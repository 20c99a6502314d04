/*
 * Binds one long parameter; the converter is looked up for primitive long, while convert targets
 * the Long wrapper.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.PreparedStatement;

public class ParameterLong extends Parameter {
	private Converter<Long> converter = Converter.getConverter(Long.TYPE);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setLong(index, converter.convert(v, Long.class));
	}
}
