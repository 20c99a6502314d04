/*
 * Binds one BigDecimal parameter: the getter's value is converted to BigDecimal, then set at the
 * parameter's one-based index.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.gray.api.convert.Converter;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

public class ParameterBigDecimal extends Parameter {
	private Converter<BigDecimal> converter = Converter.getConverter(BigDecimal.class);

	public void set(PreparedStatement ps, Object params) throws Exception {
		Object v = getter.get(params);
		ps.setBigDecimal(index, converter.convert(v, BigDecimal.class));
	}
}
