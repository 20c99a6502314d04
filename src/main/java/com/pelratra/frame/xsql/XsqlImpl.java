/*
 * Runs SQL over JDBC, keeping per-thread state in two ThreadLocal linked stacks. selectDataSource
 * pushes a data source choice, and the closer it returns pops it. begin pushes a transaction on
 * the selected source, and end pops it. Every statement passes through execute, which plans the
 * SQL and its bindings with ParameterPlanner. It uses the transaction's connection when that
 * transaction belongs to the selected source, and otherwise opens and closes its own. Rows become
 * beans through BeanListHandler. A data source must be selected before begin or any statement, or
 * source() throws SQLException.
 */
package com.pelratra.frame.xsql;

import com.pelratra.frame.xsql.parameter.ParameterHandler;
import com.pelratra.frame.xsql.parameter.ParameterPlanner;
import com.pelratra.frame.xsql.result.ResultHandler;
import com.pelratra.frame.xsql.result.column.ColumnReaderDate;
import com.pelratra.frame.xsql.result.column.ColumnReaderString;
import com.pelratra.gray.api.convert.Converter;
import com.pelratra.gray.api.modal.KField;
import com.pelratra.gray.api.util.BeanUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xsql的JDBC实现。数据源和事务都按线程保存：selectDataSource与begin各自入栈，关闭选择或end时出栈。
 * 事务外每条语句从所选数据源取连接并在执行后关闭。
 */
public class XsqlImpl implements Xsql {
	private static final Logger LOG = LoggerFactory.getLogger(XsqlImpl.class);
	/**
	 * Shared, static readers used for String and Date columns by every instance.
	 */
	private static final ColumnReaderString STRING = new ColumnReaderString();
	private static final ColumnReaderDate DATE = new ColumnReaderDate();

	private final ParameterPlanner planner = new ParameterPlanner();
	private final XsqlHelper helper = new XsqlHelper(this);
	/**
	 * ThreadLocal, so threads never see each other's selection or transaction, and nesting works
	 * per thread.
	 */
	private final ThreadLocal<Selection> selection = new ThreadLocal<Selection>();
	private final ThreadLocal<Trans> trans = new ThreadLocal<Trans>();

	/** 线程所选的数据源，prev为之前的选择 */
	private static class Selection {
		DataSource ds;
		int index;
		Selection prev;
	}

	/** 线程上的事务，prev为外层事务 */
	private static class Trans {
		DataSource ds;
		Connection conn;
		Trans prev;
	}

	private interface Work<R> {
		R run(PreparedStatement ps, ParameterHandler ph) throws Exception;
	}

	public XsqlHelper helper() {
		return helper;
	}

	public <T> List<T> list(Class<T> clazz, String sql, Object... params) throws Exception {
		// Integer.MAX_VALUE means no row cap; query passes 1 so at most one bean is built.
		return select(clazz, sql, params, Integer.MAX_VALUE);
	}

	public <T> T query(Class<T> clazz, String sql, Object... params) throws Exception {
		List<T> list = select(clazz, sql, params, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public int update(String sql, Object... params) throws Exception {
		// A single bean or Map binds by name; anything else binds by position from the array.
		Object param = toParam(params);
		return execute(sql, param, (ps, ph) -> {
			ph.setParameters(ps, param);
			return ps.executeUpdate();
		});
	}

	public int updateBatch(String sql, List<?> list) throws Exception {
		if (list == null || list.isEmpty())
			return 0;
		// 以第一个元素规划参数，每个元素执行一次
		return execute(sql, toParam(list.get(0)), (ps, ph) -> {
			int count = 0;
			for (Object o : list) {
				ph.setParameters(ps, toParam(o));
				// Affected counts are summed; for example, three elements updating 1, 0 and 2 rows
				// return 3.
				count += ps.executeUpdate();
			}
			return count;
		});
	}

	public void begin() throws Exception {
		// 先入栈，这样取连接失败时end()也只结束本事务
		Trans t = new Trans();
		// The outer transaction is kept as prev, so nested begin calls form a stack that end
		// unwinds one level at a time.
		t.prev = trans.get();
		trans.set(t);
		t.ds = source();
		t.conn = t.ds.getConnection();
		// With autocommit off, statements run through execute on this connection stay uncommitted
		// until commit.
		t.conn.setAutoCommit(false);
	}

	public void commit() throws Exception {
		Trans t = trans.get();
		// This also fails when begin pushed a Trans but source() or getConnection threw, leaving
		// conn null.
		if (t == null || t.conn == null)
			throw new SQLException("当前线程没有开始事务");
		// commit does not pop the transaction, so end must still be called. Its rollback then has
		// nothing left to undo.
		t.conn.commit();
	}

	public void end() {
		Trans t = trans.get();
		if (t == null)
			return;
		// The Trans is popped first, so the thread's stack is restored even if rollback or close
		// fails below.
		if (t.prev == null)
			trans.remove();
		else
			trans.set(t.prev);
		// conn is null when begin failed before or while getting a connection; there is nothing to
		// roll back or close.
		if (t.conn == null)
			return;
		try {
			// end is the single cleanup call after either commit or failure. The connection is
			// closed with autocommit back on.
			t.conn.rollback();
			t.conn.setAutoCommit(true);
		} catch (Exception e) {
			// Failures are logged rather than thrown, so close still runs and end itself never
			// throws.
			LOG.warn("事务回滚失败", e);
		} finally {
			try {
				t.conn.close();
			} catch (Exception e) {
				LOG.warn("关闭数据库连接失败", e);
			}
		}
	}

	public AutoCloseable selectDataSource(DataSource ds, int index) {
		Selection prev = selection.get();
		Selection s = new Selection();
		s.ds = ds;
		s.index = index;
		s.prev = prev;
		selection.set(s);
		// The closer restores the selection that was current when this one was made. Nested
		// selections must therefore be closed in reverse order.
		return () -> {
			if (prev == null)
				selection.remove();
			else
				selection.set(prev);
		};
	}

	public int getDataSourceIndex() {
		Selection s = selection.get();
		// -1 both when nothing is selected and when the main data source was selected with index
		// -1.
		return s == null ? -1 : s.index;
	}

	private DataSource source() throws SQLException {
		Selection s = selection.get();
		if (s == null || s.ds == null)
			throw new SQLException("当前线程未选择数据源");
		return s.ds;
	}

	/**
	 * 单个Bean或Map按名称绑定，其余按位置绑定（Object[]）
	 */
	private static Object toParam(Object... params) {
		// A null varargs array, as from update(sql, (Object[]) null), becomes an empty positional
		// array.
		if (params == null)
			return new Object[0];
		if (params.length == 1) {
			Object p = params[0];
			// Strings, numbers, enums, dates and booleans stay positional even when passed alone.
			// For example, query(c, sql, 5) binds 5 by position, while query(c, sql, bean) binds
			// by name. A single null is also positional.
			if (p != null && !(p instanceof CharSequence || p instanceof Number || p instanceof Enum
					|| p instanceof Date || p instanceof Boolean))
				return p;
		}
		return params;
	}

	/**
	 * 当前线程在所选数据源上有事务时使用事务的连接，否则取新连接并在执行后关闭
	 */
	private <R> R execute(String sql, Object param, Work<R> work) throws Exception {
		ParameterHandler ph = planner.plan(sql, param);
		DataSource ds = source();
		Trans t = trans.get();
		// own is true when there is no transaction or it was begun on another data source. The
		// statement then runs on a fresh connection, outside any transaction.
		boolean own = t == null || t.ds != ds;
		Connection conn = own ? ds.getConnection() : t.conn;
		// The statement is closed by try-with-resources before finally closes an owned connection.
		// A transaction's connection stays open for later statements.
		try (PreparedStatement ps = conn.prepareStatement(ph.getSql())) {
			return work.run(ps, ph);
		} finally {
			if (own)
				conn.close();
		}
	}

	private <T> List<T> select(Class<T> clazz, String sql, Object[] params, int max) throws Exception {
		Object param = toParam(params);
		return execute(sql, param, (ps, ph) -> {
			ph.setParameters(ps, param);
			try (ResultSet rs = ps.executeQuery()) {
				return new BeanListHandler<T>(clazz, max).build(rs);
			}
		});
	}

	/**
	 * 每行转为一个Bean：列标签经XsqlUtils.sqlToJava对应到字段，没有对应字段的列跳过
	 */
	private static class BeanListHandler<T> extends ResultHandler<List<T>> {
		private Class<T> clazz;
		private int max;

		BeanListHandler(Class<T> clazz, int max) {
			this.clazz = clazz;
			this.max = max;
		}

		public List<T> build(ResultSet rs) throws Exception {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, KField> fields = BeanUtils.getFields3(clazz);
			// Sized one larger so slots line up with JDBC's 1-based column numbers; slot 0 stays
			// unused.
			Field[] fs = new Field[md.getColumnCount() + 1];
			for (int i = 1; i < fs.length; i++) {
				// Labels are lower-cased first, for example TASK_GROUP becomes task_group and then
				// taskGroup. Columns without a matching field leave a null slot and are skipped
				// for every row.
				KField k = fields.get(XsqlUtils.sqlToJava(md.getColumnLabel(i).toLowerCase()));
				fs[i] = k == null ? null : k.field;
			}
			List<T> list = new ArrayList<T>();
			// The size check comes before rs.next(), so with max 1 the cursor never moves past the
			// first row.
			while (list.size() < max && rs.next()) {
				// Needs a no-arg constructor that can be reached from here, since no access
				// override is applied.
				T bean = clazz.getDeclaredConstructor().newInstance();
				for (int i = 1; i < fs.length; i++) {
					Field f = fs[i];
					if (f == null)
						continue;
					Class<?> type = f.getType();
					Object v;
					// String and Date fields use the shared readers. Any other type converts the
					// raw getObject value through Converter.
					if (type == String.class)
						v = STRING.read(rs, i);
					else if (type == Date.class)
						v = DATE.read(rs, i);
					else
						v = convert(rs.getObject(i), type);
					// 基本类型字段遇到NULL时保持默认值
					if (v != null || !type.isPrimitive())
						f.set(bean, v);
				}
				list.add(bean);
			}
			return list;
		}
	}

	private static <T> T convert(Object v, Class<T> type) {
		// getConverter boxes primitive targets, so an int field is converted to an Integer. A null
		// value stays null.
		return Converter.getConverter(type).convert(v, type);
	}
}
