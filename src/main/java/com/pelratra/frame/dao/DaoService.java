/*
 * Builds the configured JDBC data sources once, then creates every concrete BaseDao subclass found
 * in the configured packages and gives each the one shared Xsql. Callers choose a data source
 * either by shard index or through a selector keyed by ShardingRuleEnum. That choice is made on
 * the shared Xsql and returned as an AutoCloseable, which the caller closes once its SQL has run.
 * doTrans wraps work in begin/commit/end on that same Xsql. queryAll runs one action against every
 * node in parallel, each with its own node selected, and concatenates the results.
 */
package com.pelratra.frame.dao;

import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.dao.modal.ShardingRuleEnum;
import com.pelratra.frame.xsql.Xsql;
import com.pelratra.frame.xsql.XsqlImpl;
import com.pelratra.gray.api.options.JavaPackageExplorer;
import com.pelratra.gray.api.options.Options;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import javax.sql.DataSource;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoService extends Service {
	private static final Logger log = LoggerFactory.getLogger(DaoService.class);
	/**
	 * Guards initialize so loading and DAO creation happen at most once; reload does nothing.
	 */
	private boolean initialized = false;
	/**
	 * The one Xsql that every DAO and every selection call shares, so the current data source is
	 * whatever was last selected on it.
	 */
	private Xsql xsql = new XsqlImpl();
	/**
	 * Slot i holds the node named at position i of jdbc.nodes; a slot stays null if no jdbc.N.name
	 * matches that node.
	 */
	private DataSource[] sources;
	private DataSource master;
	/**
	 * Only HASH is registered by initialize; any other rule must be added with
	 * addDataSourceSelector before probeDataSource is called with it.
	 */
	private Map<ShardingRuleEnum, DataSourceSelector> selectors = new HashMap<>();

	@Override
	public String getName() {
		return "数据访问服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		if (initialized)
			return;
		load(options);
		selectors.put(ShardingRuleEnum.HASH, new HashDataSourceSelector());
		initialized = true;
	}

	@Override
	public void reload(Options options) throws Exception {
	}

	private void load(Options options) throws Exception {
		String master = options.get("jdbc.master");
		String nodes = options.get("jdbc.nodes");
		boolean decrypt = options.get("jdbc.decrypt", false);
		// Commas with optional spaces around them split the list, so "a , b,c" gives the shard
		// indexes a=0, b=1, c=2.
		String[] names = nodes.split("[ ]*,[ ]*");
		this.sources = new DataSource[names.length];

		// 创建数据源加载器
		DataSourceLoader loader;
		Class<? extends DataSourceLoader> clazz = options.get("jdbc.loader", null);
		if (clazz == null)
			loader = new DataSourceLoaderDruid();
		else if (DataSourceLoader.class.isAssignableFrom(clazz))
			loader = clazz.newInstance(); // 创建用户指定的加载器
		else
			throw new Exception("数据源加载器必须是DataSourceLoader的派生类: " + clazz.getName());

		// 驱动程序定义
		String driver = options.get("jdbc.driver", "com.mysql.jdbc.Driver");

		// Scans the indexes jdbc.0 to jdbc.99, skipping any index with no .name, so the numbering
		// may have gaps.
		for (int i = 0; i < 100; i++) {
			String prefix = "jdbc." + i;
			String name = options.get(prefix + ".name", null);
			if (name == null)
				continue;

			// 取名称在names中的位置，如果找不到则为null
			Integer found = null;
			for (int j = 0; j < names.length; j++) {
				if (name.equals(names[j])) {
					found = j;
					break;
				}
			}

			// A name that is both master and a node is loaded once and the same pool fills both
			// roles; names matching neither are never loaded.
			if (name.equals(master) || found != null) {
				DataSource source = loader.load(name, driver, prefix, options, decrypt);

				if (name.equals(master))
					this.master = source;

				if (found != null)
					this.sources[found] = source;
			}
		}
		loadDaos(xsql, options);
	}

	private void loadDaos(Xsql xsql, Options options) throws Exception {
		String packs = options.get("system.packages");
		for (String pack : packs.split("[ \t]*,[ \t]*")) {
			JavaPackageExplorer jpe = new JavaPackageExplorer(pack);
			for (String s : jpe.listAllClasses()) {
				Class<?> clazz = Class.forName(s);
				// Abstract classes and interfaces are skipped, and newInstance needs an accessible
				// no-argument constructor.
				if (BaseDao.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
					log.info("加载DAO: " + clazz.getSimpleName());
					BaseDao dao = (BaseDao) clazz.newInstance();
					dao.xsql = xsql; // 注入Xsql！
					Gray.add(dao);
				}
			}
		}
	}

	public void addDataSourceSelector(ShardingRuleEnum type, DataSourceSelector selector) {
		this.selectors.put(type, selector);
	}

	public AutoCloseable selectDataSource(ShardingRuleEnum type, String value) {
		// For example, HASH with three nodes yields an index from 0 to 2, which then picks
		// sources[index].
		int sharding = probeDataSource(type, value);
		return selectDataSource(sharding);
	}

	public int probeDataSource(ShardingRuleEnum type, String value) {
		DataSourceSelector selector = this.selectors.get(type);
		return selector.select(value, this.sources.length);
	}

	public AutoCloseable selectDataSource(int sharding) {
		// Any negative index selects the master, and the index is passed on so getSharding reports
		// it.
		DataSource source = sharding < 0 ? master : this.sources[sharding];
		return this.xsql.selectDataSource(source, sharding);
	}

	/**
	 * 选择主数据源
	 * 
	 * @return 数据源轮询器对象。执行SQL前调用，执行后应该关闭本对象，之后主数据源不再可用。
	 */
	public AutoCloseable selectDefaultDataSource() {
		return selectDataSource(-1);
	}

	/**
	 * 获取当前数据源索引
	 * 
	 * @return 当前数据源索引
	 */
	public int getSharding() {
		return xsql.getDataSourceIndex();
	}

	/**
	 * 在事务种操作
	 * 
	 * @param trans
	 *            事务体（通过lambda表达式定义）
	 */
	public void doTrans(Trans trans) throws Exception {
		// If the body throws, commit is skipped, but end still runs in the finally block.
		try {
			xsql.begin();
			trans.run();
			xsql.commit();
		} finally {
			xsql.end();
		}
	}

	/**
	 * Splits the node range [from, to) in halves until each task covers one index, then runs the
	 * action with that node selected.
	 */
	private class GatherAll<V> extends RecursiveTask<List<V>> {
		private static final long serialVersionUID = -2289248666877392095L;
		private int from;
		private int to;
		private Callable<List<V>> action;
		private Map<String, String> context;

		public GatherAll(int from, int to, Callable<List<V>> action) {
			this.from = from;
			this.to = to;
			this.action = action;
			// Captures the creating thread's logging context so compute can restore it on the
			// pool's worker threads.
			this.context = ThreadContext.getContext();
		}

		@Override
		protected List<V> compute() {
			ThreadContext.putAll(context);
			if (from + 1 == to) {
				try {
					return this.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				// For example, [0,3) splits into [0,1) and [1,3), and [1,3) then splits into [1,2)
				// and [2,3).
				int m = (from + to) / 2;
				GatherAll<V> t1 = new GatherAll<V>(from, m, action);
				GatherAll<V> t2 = new GatherAll<V>(m, to, action);
				t1.fork();
				t2.fork();
				List<V> r1 = t1.join();
				List<V> r2 = t2.join();
				// A null list counts as empty, and the left half is added first, so results follow
				// node order.
				List<V> r = new ArrayList<V>((r1 == null ? 0 : r1.size()) + (r2 == null ? 0 : r2.size()));
				if (r1 != null)
					r.addAll(r1);
				if (r2 != null)
					r.addAll(r2);
				return r;
			}
		}

		private List<V> call() throws Exception {
			List<V> list;
			// try-with-resources closes the selection even when the action throws.
			try (AutoCloseable ac = DaoService.this.xsql.selectDataSource(DaoService.this.sources[this.from], from)) {
				log.info("Execution index of DataSource : [{}]", from);
				list = this.action.call();
			}

			return list;
		}
	}

	/**
	 * 在所有数据源上查询，合并查询结果并返回
	 * 
	 * @param action
	 *            数据访问逻辑，通常是通过lambda表达式定义的
	 */
	public <T> List<T> queryAll(Callable<List<T>> action) throws Exception {
		GatherAll<T> task = new GatherAll<T>(0, this.sources.length, action);
		// Each call gets its own pool, with parallelism equal to the node count, and shuts it down
		// in finally.
		ForkJoinPool pool = new ForkJoinPool(this.sources.length);
		try {
			return pool.invoke(task);
		} catch (Exception e) {
			Throwable t = e;
			// Unwraps RuntimeException layers to the first non-runtime cause:
			// RuntimeException(SQLException) reports the SQLException, and if no such cause exists
			// the original exception is used.
			while (t != null && t instanceof RuntimeException)
				t = t.getCause();
			throw new Exception("执行多数据源并发查询错误", t == null ? e : t);
		} finally {
			pool.shutdown();
		}
	}

	/**
	 * 在所有数据源上查询，合并查询结果并过滤掉null返回
	 * <p>
	 * 结果集内的每一个元素都不可以是null
	 * </p>
	 * 
	 * @param action
	 *            数据访问逻辑，通常是通过lambda表达式定义的
	 */
	public <T> List<T> queryAllExcludeNull(Callable<List<T>> action) throws Exception {
		List<T> queryAll = this.queryAll(action);
		// Removes nulls in place from the list that queryAll returned.
		for (Iterator<T> iterator = queryAll.iterator(); iterator.hasNext();) {
			T next = iterator.next();
			if (next == null)
				iterator.remove();
		}
		return queryAll;
	}

	/**
	 * 取不包含主数据源的普通数据源个数
	 * 
	 * @return int
	 */
	public int getDataSourceCountsExcludeMaster() {
		// Counts only the jdbc.nodes entries; the master adds nothing unless it is also listed
		// there.
		return this.sources.length;
	}
}
