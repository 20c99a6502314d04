/*
 * Turns SQL with typed placeholders such as $s{user_name} into JDBC SQL with ? marks and a
 * matching list of parameter binders. Each placeholder's letter picks a Parameter subclass, and
 * its order of appearance sets the index. The class of the parameter object picks how values are
 * fetched: an Object[] by position, a Map by name, anything else by a bean field.
 */
package com.pelratra.frame.xsql.parameter;

import com.pelratra.frame.xsql.XsqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterPlanner {
	/**
	 * Letter case does not matter in the map, but names allow only lowercase letters, digits and
	 * underscore; E and e match here yet have no map entry.
	 */
	private static final Pattern VAR = Pattern.compile("\\$([SsDdLlFfTtBbPpEe])\\{([_0-9a-z]+)\\}");
	private static final Map<String, Class<? extends Parameter>> MAP = new HashMap<String, Class<? extends Parameter>>();

	static {
		MAP.put("S", ParameterString.class);
		MAP.put("s", ParameterString.class);
		MAP.put("D", ParameterInteger.class);
		MAP.put("d", ParameterInteger.class);
		MAP.put("L", ParameterLong.class);
		MAP.put("l", ParameterLong.class);
		MAP.put("F", ParameterDouble.class);
		MAP.put("f", ParameterDouble.class);
		MAP.put("T", ParameterDate.class);
		MAP.put("t", ParameterDate.class);
		MAP.put("B", ParameterBigDecimal.class);
		MAP.put("b", ParameterBigDecimal.class);
		MAP.put("P", ParameterTimestamp.class);
		MAP.put("p", ParameterTimestamp.class);
	}

	public ParameterHandler plan(String sql, Object param) throws Exception {
		Class<?> clazz = param.getClass();
		List<Parameter> list = new ArrayList<Parameter>();
		StringBuffer sb = new StringBuffer();
		Matcher m = VAR.matcher(sql);
		while (m.find()) {
			String type = m.group(1);
			String name = m.group(2);
			m.appendReplacement(sb, "?");
			Class<? extends Parameter> c = MAP.get(type);
			if (c == null) {
				throw new Exception("未知的参数类型: " + m.group());
			}
			Parameter p = c.newInstance();
			// Indexes are one-based in match order, e.g. the third placeholder gets 3.
			p.setIndex(list.size() + 1);
			p.setName(name);
			if (Object[].class.equals(clazz)) {
				// Array position is index minus one, since list.size() is read before this
				// parameter is added.
				p.setGetter(new FieldGetterArray(list.size()));
			} else if (Map.class.isAssignableFrom(clazz)) {
				p.setGetter(new FieldGetterMap(name));
			} else {
				String javaName = XsqlUtils.sqlToJava(name.toLowerCase());
				p.setGetter(new FieldGetterBean(clazz, javaName));
			}
			list.add(p);
		}
		m.appendTail(sb);
		return new ParameterHandler(sb.toString(), list);
	}
}
