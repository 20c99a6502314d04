/*
 * Binds one double parameter; the converter is looked up for primitive double, while convert
 * targets the Double wrapper.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.sql.PreparedStatement;

public class ParameterDouble extends Parameter {
	private Converter<Double> converter = Converter.getConverter(Double.TYPE);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setDouble(index, converter.convert(v, Double.class));
	}
}
