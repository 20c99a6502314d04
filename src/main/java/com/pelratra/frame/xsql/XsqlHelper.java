/*
 * Builds single-table SQL text from its arguments and passes it, with the caller's parameters, to
 * the wrapped Xsql. insert derives columns from the bean's fields using XsqlUtils.javaToSql and
 * writes typed placeholders of the form $x{col}. The bean itself is passed as the single
 * parameter, so Xsql binds those placeholders by name. Table, fields, order and where strings are
 * placed into the SQL text exactly as given.
 */
package com.pelratra.frame.xsql;

import com.pelratra.gray.api.modal.KField;
import com.pelratra.gray.api.util.BeanUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 单表操作：由表名和条件拼出SQL，再交给Xsql执行。
 */
public class XsqlHelper {
	private Xsql xsql;

	public XsqlHelper(Xsql xsql) {
		this.xsql = xsql;
	}

	/**
	 * select fields from table [where where] [order by orderBy] [limit offset, limit]；fields为null时取*
	 */
	public <T> List<T> list(Class<T> clazz, String table, String fields, String orderBy, Integer offset, Integer limit,
			String where, Object... params) throws Exception {
		String sql = select(table, fields, orderBy, where);
		if (limit != null)
			sql += " limit " + (offset == null ? "" : offset + ",") + limit;
		return xsql.list(clazz, sql, params);
	}

	/**
	 * 查询第一行，没有则返回null；where可以以"for update"结尾
	 */
	public <T> T query(Class<T> clazz, String table, String fields, String orderBy, String where, Object... params)
			throws Exception {
		return xsql.query(clazz, select(table, fields, orderBy, where), params);
	}

	/**
	 * 插入bean：列为bean的字段名（下划线命名），includeColumns不为null时只取其中的列，再去掉excludeColumns中的列；值为null的字段不插入，取列的默认值
	 */
	public int insert(Object bean, String table, String includeColumns, String excludeColumns) throws Exception {
		// A null argument gives a null set, which disables that filter entirely.
		Set<String> include = columns(includeColumns);
		Set<String> exclude = columns(excludeColumns);
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		// Columns are the underscore form of field names, for example field taskGroup becomes
		// task_group. includeColumns and excludeColumns must therefore name columns in that form.
		for (KField k : BeanUtils.getFields3(bean.getClass()).values()) {
			String col = XsqlUtils.javaToSql(k.field.getName());
			if ((include != null && !include.contains(col)) || (exclude != null && exclude.contains(col))
					|| k.field.get(bean) == null)
				continue;
			if (cols.length() > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append('`').append(col).append('`');
			// The placeholder letter comes from type. For example, an Integer field count gives
			// `count` with $d{count`}`, and a Date field createTime gives `create_time` with
			// $p{create_time}.
			vals.append('$').append(type(k.field.getType())).append('{').append(col).append('}');
		}
		// If every field is filtered out or null, the column and value lists are empty and the
		// text reads insert into table() values ().
		return xsql.update("insert into " + table + "(" + cols + ") values (" + vals + ")", bean);
	}

	/**
	 * update table set set where where
	 */
	public int update(String table, String set, String where, Object... params) throws Exception {
		// where is concatenated without a null check, so a null where becomes the text "where
		// null".
		return xsql.update("update " + table + " set " + set + " where " + where, params);
	}

	private static String select(String table, String fields, String orderBy, String where) {
		// For example, table t with fields null, where a=1 and orderBy null gives select * from t
		// where a=1.
		return "select " + (fields == null ? "*" : fields) + " from " + table + (where == null ? "" : " where " + where)
				+ (orderBy == null ? "" : " order by " + orderBy);
	}

	private static Set<String> columns(String s) {
		if (s == null)
			return null;
		Set<String> set = new HashSet<String>();
		// Entries are trimmed, so "a, b" gives {a, b}. An empty string gives a set holding one
		// empty name.
		for (String c : s.split(","))
			set.add(c.trim());
		return set;
	}

	/**
	 * 按字段类型选择参数类型字母，其余类型按字符串绑定
	 */
	private static char type(Class<?> c) {
		if (c == int.class || c == Integer.class)
			return 'd';
		if (c == long.class || c == Long.class)
			return 'l';
		if (c == double.class || c == Double.class)
			return 'f';
		if (c == BigDecimal.class)
			return 'b';
		// isAssignableFrom also covers Date subclasses such as java.sql.Timestamp.
		if (Date.class.isAssignableFrom(c))
			return 'p';
		return 's';
	}
}
