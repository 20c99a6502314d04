/*
 * Integration tests of the data layer against a local MySQL server. Setup creates the user and a
 * scratch table as root, builds the Options, which include three jdbc data sources, and registers
 * DaoService and the config, server, sequence and mapping services with Gray before one init. The
 * tests cover Xsql templates and the helper, data-source selection and fan-out to every node,
 * transactions, password round trips, and the reload of config, mapping, sequence and server rows.
 * The CLEAN statements run before and after the class, so a rerun starts from the same rows.
 */
package com.pelratra.frame.dao;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.config.ConfigService;
import com.pelratra.frame.config.dao.ConfigDao;
import com.pelratra.frame.dao.modal.Password;
import com.pelratra.frame.dao.modal.ShardingRuleEnum;
import com.pelratra.frame.mapping.MappingService;
import com.pelratra.frame.mapping.dao.MappingDao;
import com.pelratra.frame.mapping.modal.Mapping;
import com.pelratra.frame.sequence.SequenceService;
import com.pelratra.frame.sequence.dao.SequenceDao;
import com.pelratra.frame.server.ServerService;
import com.pelratra.frame.xsql.Xsql;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 主库test与结点库test_node0、test_node1，用户gray_t3以加密密码连接 */
public class DataAccessTest {
	/**
	 * Deletes only the rows these tests create, picked out by the t3 prefixes, the T3CH channel
	 * and the t3-host name.
	 */
	static final String[] CLEAN = { "delete from t_config where conf_key like 't3.%'",
			"delete from t_mapping where channel='T3CH' or orig_value like 't3m%'",
			"delete from t_sequence where name like 'T3SEQ%'", "delete from t_server where host_name='t3-host'" };
	static Options o;
	static DaoService ds;
	static Xsql x;

	/**
	 * Wraps DataSourceLoaderDruid and records each data source name, so a test can check that
	 * jdbc.loader is used and in what order sources load.
	 */
	public static class Loader implements DataSourceLoader {
		static List<String> names = new ArrayList<>();

		public DataSource load(String name, String driver, String prefix, Options options, boolean decrypt) throws SQLException {
			names.add(name);
			return new DataSourceLoaderDruid().load(name, driver, prefix, options, decrypt);
		}
	}

	/**
	 * Field names are the camel-case forms of the t3_xsql columns; for example, the task_group
	 * column fills taskGroup.
	 */
	public static class Row {
		String name, taskGroup;
		Integer num;
		long big;
		double dbl;
		BigDecimal amt;
		Date day, stamp;
	}

	/**
	 * Target for single-value queries whose column is aliased as id or name.
	 */
	public static class Id {
		long id;
		String name;
	}

	/**
	 * Runs statements as the MySQL root user with an empty password, outside the framework's data
	 * sources.
	 */
	static void root(String... sqls) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
				Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		root(CLEAN);
		// "create or replace" lets setup run again; t_config gets one active key and one
		// deactivated key for the config test.
		root("create or replace user gray_t3@'%' identified by 'T3-pw'", "grant all on test.* to gray_t3@'%'",
				"grant all on test_node0.* to gray_t3@'%'", "grant all on test_node1.* to gray_t3@'%'",
				"create or replace table t3_xsql (name varchar(32) primary key, task_group varchar(32), num int, big bigint, dbl double, amt decimal(12,2), day date, stamp datetime)",
				"insert into t_config(conf_key, conf_clazz, conf_value, active) values ('t3.int','Integer',' 42 ','ACTIVE'), ('t3.off','String','x','DEACTIVE')");
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		o = l.load();
		String[] dbs = { "test", "test_node0", "test_node1" };
		// Defines jdbc.0 to jdbc.2 as data sources d0, d1 and d2 on test, test_node0 and
		// test_node1, each with max 4 and the encrypted password.
		for (int i = 0; i < 3; i++) {
			o.add("jdbc." + i + ".name", "String", "d" + i);
			o.add("jdbc." + i + ".url", "String", "jdbc:mysql://127.0.0.1:3306/" + dbs[i] + "?useSSL=false");
			o.add("jdbc." + i + ".user", "String", "gray_t3");
			o.add("jdbc." + i + ".max", "Integer", "4");
			o.add("jdbc." + i + ".password", "String", Password.defaultEncrypt("T3-pw"));
		}
		o.add("jdbc.master", "String", "d0");
		// The node list has spaces around the comma, yet the daoService test expects d1 and d2
		// both to be loaded.
		o.add("jdbc.nodes", "String", "d1 , d2");
		o.add("jdbc.decrypt", "Boolean", "true");
		// The Class type stores the Loader class object itself.
		o.add("jdbc.loader", "Class", Loader.class.getName());
		o.add("server.id", "String", "t3-host");
		// With sequence.max 1000, the sequence test expects numbers to wrap from 999 to 0; serial
		// 1 maps the type T3SER to the id T3AB.
		o.add("sequence.max", "Long", "1000");
		o.add("serial.count", "Integer", "1");
		o.add("serial.1.type", "String", "T3SER");
		o.add("serial.1.id", "String", "T3AB");
		Gray.add(ds = new DaoService());
		Gray.add(new ConfigService());
		Gray.add(new ServerService());
		Gray.add(new SequenceService());
		Gray.add(new MappingService());
		// The config rows inserted above must exist before this point so that init loads t3.int
		// into o.
		Gray.init(o);
		// Every DAO shares one Xsql; it is taken here from ConfigDao, and daoService checks the
		// sharing.
		x = Gray.get(ConfigDao.class).xsql;
	}

	@AfterClass
	public static void stop() throws Exception {
		root(CLEAN);
		root("drop table if exists t3_xsql", "drop user if exists gray_t3@'%'");
	}

	static Row row(String name, String group, Integer num) {
		Row r = new Row();
		r.name = name;
		r.taskGroup = group;
		r.num = num;
		return r;
	}

	@Test
	public void xsql() throws Exception {
		// The default data source is d0, the test database; closing ends the selection.
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			// $s binds a string and $d an integer; snake_case placeholder names resolve to
			// camel-case bean fields, so task_group reads taskGroup.
			String ins = "insert into t3_xsql(name, task_group, num) values ($s{name}, $s{task_group}, $d{num})";
			assertEquals(2, x.updateBatch(ins, Arrays.asList(row("t3a", "G1", 1), row("t3b", "G1", 2))));
			// Plain arguments fill the placeholders in order, n=10 and g=G1; the two G1 rows go
			// from 1 and 2 to 11 and 12.
			assertEquals(2, x.update("update t3_xsql set num=num+$d{n} where task_group=$s{g}", 10, "G1"));
			Map<String, Object> m = new HashMap<>();
			m.put("g", "G1");
			List<Row> l = x.list(Row.class, "select * from t3_xsql where task_group=$s{g} order by name", m);
			assertEquals(2, l.size());
			assertEquals("G1", l.get(0).taskGroup);
			assertEquals(Integer.valueOf(12), l.get(1).num);
			// Placeholder names can also read fields of a bean passed as the argument; num greater
			// than 0 in descending name order gives t3b first.
			assertEquals("t3b", x.query(Row.class, "select * from t3_xsql where task_group=$s{task_group} and num>$d{num} order by name desc",
					row(null, "G1", 0)).name);
			// query returns null when no row matches.
			assertNull(x.query(Row.class, "select * from t3_xsql where name=$s{n}", "t3none"));
		}
	}

	@Test
	public void xsqlRules() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			Map<String, Object> m = new HashMap<>();
			m.put("num", "7");
			m.put("big", "8");
			m.put("dbl", 1.5);
			m.put("amt", "2.25");
			m.put("day", "2024-01-02 10:11:12");
			m.put("stamp", new Timestamp(f.parse("2024-03-04 05:06:07").getTime()));
			// The placeholder letter chooses the binding type: l long, f double, b BigDecimal, t
			// date, p timestamp; text such as "7" and "2.25" is converted to the column type.
			x.update("insert into t3_xsql values ('t3t', $s{name}, $d{num}, $l{big}, $f{dbl}, $b{amt}, $t{day}, $p{stamp})", m);
			// The alias repeats the label task_group; the test expects the alias value t3t.
			Row r = x.query(Row.class, "select *, name as task_group from t3_xsql where name='t3t'");
			assertEquals("t3t", r.taskGroup);
			assertEquals(Integer.valueOf(7), r.num);
			assertEquals(8L, r.big);
			assertEquals(1.5, r.dbl, 0);
			assertEquals(new BigDecimal("2.25"), r.amt);
			// $t keeps only the date part, so the input's 10:11:12 is dropped.
			assertEquals("2024-01-02 00:00:00", f.format(r.day));
			assertEquals("2024-03-04 05:06:07", f.format(r.stamp));
			try {
				// An unknown type letter fails with a message that names the placeholder.
				x.update("update t3_xsql set name=$e{n}", "z");
				fail();
			} catch (Exception e) {
				assertEquals("未知的参数类型: $e{n}", e.getMessage());
			}
			// With a bean argument, a placeholder that matches no field fails with the class name
			// and the placeholder name.
			assertEquals("字段不存在: " + Row.class.getName() + ".nmae",
					assertThrows(Exception.class, () -> x.update("delete from t3_xsql where name=$s{nmae}", row("t3t", null, null))).getMessage());
			// 助手：insert的include与exclude，list的where、order、limit，query，update
			Row b = row("t3h2", "H", 5);
			b.amt = BigDecimal.ONE;
			// The include list keeps name, task_group and num, then the exclude list drops num, so
			// t3h1 is stored with num null.
			x.helper().insert(row("t3h1", "H", 4), "t3_xsql", "name, task_group, num", "num");
			// With no include list, every field except day and stamp is written, so amt is stored.
			x.helper().insert(b, "t3_xsql", null, "day, stamp");
			// amt is excluded as well, so t3h3 gets no amount.
			x.helper().insert(row("t3h3", "H", 6), "t3_xsql", null, "amt, day, stamp");
			// With null for both lists, every field is written, and num is stored as null.
			x.helper().insert(row("t3h4", "N", null), "t3_xsql", null, null);
			assertNull(x.helper().query(Row.class, "t3_xsql", null, null, "name='t3h4'").num);
			// The first H row in name order is t3h1, whose num was excluded at insert.
			Row h = x.helper().query(Row.class, "t3_xsql", null, "name", "task_group=$s{g}", "H");
			assertEquals("t3h1", h.name);
			assertNull(h.num);
			// Only name and num are selected, in the order t3h3, t3h2, t3h1; the test expects the
			// single row t3h2, with amt left null.
			List<Row> l = x.helper().list(Row.class, "t3_xsql", "name, num", "name desc", 1, 1, "task_group=$s{g}", "H");
			assertEquals(1, l.size());
			assertEquals("t3h2", l.get(0).name);
			assertNull(l.get(0).amt);
			// Sets t3h1's num to 9; the update returns 1 row.
			assertEquals(1, x.helper().update("t3_xsql", "num=$d{num}", "name=$s{name}", 9, "t3h1"));
			// The rows with num above 5 are t3h1 (now 9) and t3h3 (6); t3h2 has exactly 5 and is
			// left out.
			assertEquals(2, x.helper().list(Row.class, "t3_xsql", null, null, null, null, "task_group='H' and num>$d{n}", 5).size());
			// stripTrailingZeros is needed because decimal(12,2) reads back as 1.00.
			assertEquals(BigDecimal.ONE, x.helper().query(Row.class, "t3_xsql", null, null, "name='t3h2'").amt.stripTrailingZeros());
		}
	}

	@Test
	public void daoService() throws Exception {
		for (String key : new String[] { "a", "b" }) {
			// Computes the expected node for each key with HashDataSourceSelector; node n must
			// answer with database test_node n.
			int n = new HashDataSourceSelector().select(key, 2);
			try (AutoCloseable a = ds.selectDataSource(ShardingRuleEnum.HASH, key)) {
				assertEquals(n, ds.getSharding());
				assertEquals("test_node" + n, x.query(Id.class, "select database() as name").name);
			}
		}
		// Once no sharded selection is open, getSharding is -1.
		assertEquals(-1, ds.getSharding());
		// queryAll runs the supplier once per node and joins the results in node order, giving
		// test_node0's rows and then test_node1's.
		List<Id> l = ds.queryAll(() -> x.list(Id.class, "select database() as name union all select 'x'"));
		assertEquals("test_node0,x,test_node1,x", String.join(",", l.stream().map(i -> i.name).toArray(String[]::new)));
		// Null elements are dropped; getSharding inside each run returns that run's node index.
		assertEquals(Arrays.asList(0, 1), ds.queryAllExcludeNull(() -> Arrays.asList(null, ds.getSharding(), null)));
		try {
			// A checked exception from a node run comes out wrapped, with the original exception
			// as its cause.
			ds.queryAll(() -> {
				throw new IOException("t3");
			});
			fail();
		} catch (Exception e) {
			assertEquals("t3", e.getCause().getMessage());
		}
		// 每次查询所建的线程池用后关闭，其工作线程随之结束
		int left = 0;
		// Polls up to 50 times, 100 ms apart (5 seconds in all), until no ForkJoinPool worker
		// thread remains.
		for (int i = 0; i < 50 && (left = (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("ForkJoinPool-\\d+-worker-\\d+")).count()) > 0; i++)
			Thread.sleep(100);
		assertEquals(0, left);
		assertSame(x, Gray.get(SequenceDao.class).xsql);
		assertSame(x, Gray.get(MappingDao.class).xsql);
		// The loader saw the master d0 and then d1 and d2, each exactly once.
		assertEquals(Arrays.asList("d0", "d1", "d2"), Loader.names);
		// 不是DataSourceLoader的jdbc.loader使启动失败
		o.add("jdbc.loader", "Class", "java.lang.String");
		Gray.add(new DaoService());
		try {
			Gray.init(o);
			fail();
		} catch (Exception e) {
			assertEquals("数据源加载器必须是DataSourceLoader的派生类: java.lang.String", e.getCause().getMessage());
		} finally {
			// Registers the working ds again, so later tests find it instead of the DaoService
			// that failed.
			Gray.add(ds);
		}
	}

	@Test
	public void doTrans() throws Exception {
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			String ins = "insert into t3_xsql(name) values ($s{n})";
			// doTrans commits when the body returns normally.
			ds.doTrans(() -> x.update(ins, "t3c"));
			try {
				// The exception rolls back the t3r insert and reaches the caller unwrapped as
				// IOException, so only t3c remains.
				ds.doTrans(() -> {
					x.update(ins, "t3r");
					throw new IOException("t3");
				});
				fail();
			} catch (IOException e) {
			}
			assertEquals(1, x.list(Row.class, "select * from t3_xsql where name in ('t3c', 't3r')").size());
			assertEquals(1, x.update("delete from t3_xsql where name='t3c'"));
		}
	}

	@Test
	public void password() throws Exception {
		assertEquals("T3-pw", Password.defaultDecrypt(Password.defaultEncrypt("T3-pw")));
		// A query as gray_t3 succeeds only if the decrypted password was accepted.
		try (AutoCloseable a = ds.selectDataSource(1)) {
			assertEquals("gray_t3@%", x.query(Id.class, "select current_user() as name").name);
		}
	}

	@Test
	public void config() throws Exception {
		// The stored text ' 42 ' with class Integer reads back as 42; t3.off is DEACTIVE, so it
		// was never added.
		assertEquals(Integer.valueOf(42), o.get("t3.int"));
		assertNull(o.get("t3.off"));
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			x.update("update t_config set conf_value='43', active='ACTIVE' where conf_key like 't3.%'");
			// reload merges the active t_config rows into the same Options object o; t3.off has
			// class String, so it reads as the text "43".
			Gray.get(ConfigService.class).reload(o);
		}
		assertEquals(Integer.valueOf(43), o.get("t3.int"));
		assertEquals("43", o.get("t3.off"));
	}

	static Mapping mapping(String channel, String oc, String ov, String c, String v) {
		Mapping m = new Mapping();
		m.setChannel(channel);
		m.setOrigClazz(oc);
		m.setOrigValue(ov);
		m.setClazz(c);
		m.setValue(v);
		m.setActive(ActiveStateEnum.ACTIVE);
		return m;
	}

	@Test
	public void mapping() throws Exception {
		MappingDao md = Gray.get(MappingDao.class);
		MappingService ms = Gray.get(MappingService.class);
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			md.insertMapping(mapping("ALL", "String", "t3m1", "Integer", "7"));
			md.insertMapping(mapping("T3CH", "Integer", "3", "String", "three"));
			ms.reload(o);
			// ALL-channel rows apply when the channel is null or empty.
			assertEquals(Integer.valueOf(7), ms.mapping("t3m1", null));
			assertEquals(Integer.valueOf(7), ms.mapping("t3m1", ""));
			// The lookup matches the original value together with its type, so Integer 3 on T3CH
			// gives "three".
			assertEquals("three", ms.mapping(3, "T3CH"));
			// For a named channel, ALL rows are not used as a fallback, so the default "d" is
			// returned.
			assertEquals("d", ms.mapping("t3m1", "T3CH", "d"));
			try {
				ms.mapping("t3m1", "T3CH");
				fail();
			} catch (RuntimeException e) {
				// Without a default, the error names the channel, type and value as
				// T3CH.String.t3m1.
				assertEquals("请在数据库中配置转换关系: T3CH.String.t3m1", e.getMessage());
			}
			String q = "select id from t_mapping where orig_value=$s{v} and channel in ('ALL','T3CH')";
			// Changes the ALL row's type and value and deactivates the T3CH row; after reload,
			// t3m1 gives "seven" and 3 on T3CH falls to the default.
			assertEquals(1, md.updateValue(x.query(Id.class, q, "t3m1").id, "String", "seven"));
			assertEquals(1, md.updateActive(x.query(Id.class, q, "3").id, ActiveStateEnum.DEACTIVE));
			ms.reload(o);
		}
		assertEquals("seven", ms.mapping("t3m1", null));
		assertEquals("d", ms.mapping(3, "T3CH", "d"));
	}

	static long seq(String name) throws Exception {
		// Reads the stored value of a sequence through Id's long field.
		return x.query(Id.class, "select value as id from t_sequence where name=$s{n}", name).id;
	}

	@Test
	public void sequence() throws Exception {
		SequenceService ss = Gray.get(SequenceService.class);
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			x.update("insert into t_sequence(name, value) values ('T3SEQ1', 100), ('T3SEQ2', 995)");
			ss.reload(o);
			String node = Gray.get(ServerService.class).getServerNo();
			// The expected serial is the T3AB id, then the two-digit server number, then the extra
			// parts X and Y, then the number padded to 8 digits.
			assertEquals("T3AB" + node + "XY00000100", ss.generate("T3SER", (Object) "T3SEQ1", "X", "Y"));
			// The first number reserves a block, so the stored value jumps from 100 to 300 (a
			// block of 200); 101 is then served without changing the table.
			assertEquals(300, seq("T3SEQ1"));
			assertEquals("T3AB" + node + "00000101", ss.generate("T3SER", (Object) "T3SEQ1"));
			assertEquals(300, seq("T3SEQ1"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++)
				sb.append(ss.generate("T3SER", (Object) "T3SEQ2").substring(6)).append(' ');
			// Numbers run 995 to 999 and wrap to 0 under sequence.max 1000; a new block from 0
			// leaves 200 stored.
			assertEquals("00000995 00000996 00000997 00000998 00000999 00000000 00000001 ", sb.toString());
			assertEquals(200, seq("T3SEQ2"));
			// 表中没有的序列在首次取号时建立，其后各段接续
			for (int i = 0; i < 200; i++)
				ss.generate("T3SER", (Object) "T3SEQ3");
			// The first block serves 0 to 199, so the 201st call starts a second block and the
			// stored value becomes 400.
			assertEquals("00000200", ss.generate("T3SER", (Object) "T3SEQ3").substring(6));
			assertEquals(400, seq("T3SEQ3"));
			Options bad = new Options();
			bad.add("serial.count", "Integer", "1");
			bad.add("serial.1.type", "String", "T3SER");
			// reload rejects the three-character id T3A, while the four-character T3AB passes.
			bad.add("serial.1.id", "String", "T3A");
			try {
				ss.reload(bad);
				fail();
			} catch (Exception e) {
				assertEquals("请正确配置[T3SER]对应的id", e.getMessage());
			}
		}
	}

	@Test
	public void server() throws Exception {
		ServerService ss = Gray.get(ServerService.class);
		// With no t_server row for t3-host, the server number is "00".
		assertEquals("00", ss.getServerNo());
		try (AutoCloseable a = ds.selectDefaultDataSource()) {
			x.update("insert into t_server(host_name, server_no) values ($s{h}, $d{n})", "t3-host", 3);
			ss.reload(o);
		}
		// server_no 3 is padded to two digits, giving "03".
		assertEquals("03", ss.getServerNo());
	}
}
