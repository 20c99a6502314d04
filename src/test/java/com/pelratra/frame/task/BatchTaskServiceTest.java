/*
 * Runs BatchTaskService against a MySQL test database, on today's date. Each test inserts task
 * configs with ids 7000 to 7099 and groups named i7..., with dependencies, then starts a group. It
 * polls t_task for status, message and end time, and t_task_date for task, success and failure
 * counts. Act records each run's time, run count and received bean in static maps keyed by task
 * id, passes a new bean "v<id>" on, and picks its control and status from param. clean runs before
 * the class and again after it.
 */
package com.pelratra.frame.task;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.task.modal.AbstractBatchTaskParams;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskStatusEnum;
import com.pelratra.gray.api.exception.SystemException;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BatchTaskServiceTest {
	static String D = DateUtils.getNowDate();
	static Map<Long, Long> RUN = new ConcurrentHashMap<>();
	static Map<Long, Integer> N = new ConcurrentHashMap<>();
	static Map<Long, String> GOT = new ConcurrentHashMap<>();
	static Connection c;
	static BatchTaskService bts;

	public static class Bean implements AbstractBatchTaskParams {
		public String v;
	}

	/** param 选择行为：ok、fail（首次失败）、stop、pause、delay */
	public static class Act extends BatchTaskAction<Bean> {
		public Class<Bean> getBeanClass() {
			return Bean.class;
		}

		/**
		 * DELAY waits this many milliseconds; controls checks that 7042 starts at least 600 ms
		 * after 7041.
		 */
		protected long delay() {
			return 600;
		}

		public void run() {
			RUN.put(id, System.currentTimeMillis());
			// merge counts runs per id, so n is 1 on the first run; "fail" fails only then, and a
			// rerun succeeds with message "fail2".
			int n = N.merge(id, 1, Integer::sum);
			// bean is what the task before it passed on; the first task of a chain gets null,
			// recorded as "-".
			GOT.put(id, bean == null ? "-" : bean.v);
			Bean b = new Bean();
			b.v = "v" + id;
			setBean(b);
			int ctl = param.equals("stop") ? STOP : param.equals("pause") ? PAUSE : param.equals("delay") ? DELAY : 0;
			control(ctl, param.equals("fail") && n == 1 ? TaskStatusEnum.FAILED : TaskStatusEnum.SUCCESS, param + n);
		}
	}

	static void x(String sql) throws Exception {
		try (Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/**
	 * Joins all columns of the first row with spaces, or returns null for no row. For example,
	 * status SUCCESS, message ok1 and a set end_time give "SUCCESS ok1 1".
	 */
	static String q(String sql) throws Exception {
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			if (!r.next())
				return null;
			String v = r.getString(1);
			for (int i = 2; i <= r.getMetaData().getColumnCount(); i++)
				v += " " + r.getString(i);
			return v;
		}
	}

	static String task(long id) throws Exception {
		return q("select status, message, end_time is not null from t_task where date='" + D + "' and task_id=" + id);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, and returns the last value read, so a failed
	 * assertEquals shows the actual state.
	 */
	static String await(long id, String want) throws Exception {
		String v = null;
		for (int i = 0; i < 100 && !want.equals(v = task(id)); i++)
			Thread.sleep(100);
		return v;
	}

	/**
	 * start is a time of day as HHmmss; "000000" has already passed, so such a task may start at
	 * once.
	 */
	static void conf(long id, String group, String param, String start, long... deps) throws Exception {
		x("insert into t_task_conf(task_id, task_group, name, clazz, param, start_time) values (" + id + ", '" + group + "', 't" + id + "', '"
				+ Act.class.getName() + "', '" + param + "', '" + start + "')");
		for (long d : deps)
			x("insert into t_task_dependent(task_id, dependent_id) values (" + id + ", " + d + ")");
	}

	/**
	 * suspend throws SystemException once the group is no longer running, which counts as gone.
	 * The loop sleeps 100 ms between tries and gives up with false after 100 tries.
	 */
	static boolean gone(String group) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try {
				bts.suspend(D, group, false);
			} catch (SystemException e) {
				return true;
			}
		return false;
	}

	static String counts(String group) throws Exception {
		return q("select task_cnt, success_cnt, failed_cnt from t_task_date where date='" + D + "' and task_group='" + group + "'");
	}

	@BeforeClass
	public static void init() throws Exception {
		c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
		clean();
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		Gray.add(new DaoService());
		Gray.add(bts = new BatchTaskService());
		Gray.init(l.load());
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String t : new String[] { "t_task", "t_task_conf", "t_task_dependent" })
			x("delete from " + t + " where task_id between 7000 and 7099");
		for (String t : new String[] { "t_task_date", "t_task_group" })
			x("delete from " + t + " where task_group like 'i7%'");
	}

	@Test
	public void run() throws Exception {
		conf(7001, "i7a", "ok", "000000");
		conf(7002, "i7a", "ok", "000000", 7001);
		// Rounds down to a whole second and adds 3, because HHmmss drops milliseconds. For
		// example, 10:00:00.700 gives tc = 10:00:03.000, and 7003 must not start before it.
		long tc = (System.currentTimeMillis() / 1000 + 3) * 1000;
		conf(7003, "i7a", "ok", DateUtils.format(new Date(tc), "HHmmss"));
		bts.start(D, "i7a", false);
		// Starting a group that is already running is refused.
		assertThrows(SystemException.class, () -> bts.start(D, "i7a", false));
		assertEquals("SUCCESS ok1 1", await(7002, "SUCCESS ok1 1"));
		assertEquals("SUCCESS ok1 1", task(7001));
		assertEquals("PENDING null 0", task(7003));
		assertTrue(RUN.get(7001L) < RUN.get(7002L));
		assertEquals("-", GOT.get(7001L));
		assertEquals("v7001", GOT.get(7002L));
		// "3 2 0": three tasks are counted, two succeeded, and 7003 is still waiting for its start
		// time.
		assertEquals("3 2 0", counts("i7a"));
		assertEquals("SUCCESS ok1 1", await(7003, "SUCCESS ok1 1"));
		assertTrue(RUN.get(7003L) >= tc);
		assertTrue(gone("i7a"));
		// Restarting a finished group without rerun does not run the tasks again: counts become "3
		// 3 0", 7001 keeps one run, and t_task_group keeps one row.
		bts.start(D, "i7a", false);
		assertTrue(gone("i7a"));
		assertEquals("3 3 0", counts("i7a"));
		assertEquals("1", q("select count(*) from t_task_group where task_group='i7a'"));
		assertEquals(1, (int) N.get(7001L));
		// A date not in the expected format is rejected with ParseException.
		assertThrows(ParseException.class, () -> bts.start("2024-1-1", "i7a", false));
	}

	@Test
	public void failedAndRerun() throws Exception {
		conf(7011, "i7f", "fail", "000000");
		bts.start(D, "i7f", false);
		assertEquals("FAILED fail1 1", await(7011, "FAILED fail1 1"));
		assertEquals("1 0 1", counts("i7f"));
		bts.stop(D, "i7f");
		assertTrue(gone("i7f"));
		// true reruns the failed task; it now succeeds, so counts read "1 1 1".
		bts.start(D, "i7f", true);
		assertEquals("SUCCESS fail2 1", await(7011, "SUCCESS fail2 1"));
		assertTrue(gone("i7f"));
		assertEquals("1 1 1", counts("i7f"));
		// 任务类不能加载时任务失败
		conf(7012, "i7x", "ok", "000000");
		x("update t_task_conf set clazz='no.such.Act' where task_id=7012");
		bts.start(D, "i7x", false);
		// When the class cannot be loaded, the failure message is the class name.
		assertEquals("FAILED no.such.Act 1", await(7012, "FAILED no.such.Act 1"));
		assertEquals("1 0 1", counts("i7x"));
		bts.stop(D, "i7x");
		assertTrue(gone("i7x"));
	}

	@Test
	public void controls() throws Exception {
		conf(7021, "i7s", "stop", "000000");
		conf(7022, "i7s", "ok", "000000", 7021);
		conf(7031, "i7p", "pause", "000000");
		conf(7032, "i7p", "ok", "000000", 7031);
		conf(7041, "i7d", "delay", "000000");
		conf(7042, "i7d", "ok", "000000", 7041);
		for (String g : new String[] { "i7s", "i7p", "i7d" })
			bts.start(D, g, false);
		// STOP ends the group after 7021 succeeds, so 7022 stays PENDING, as the last assertion
		// checks.
		assertEquals("SUCCESS stop1 1", await(7021, "SUCCESS stop1 1"));
		assertTrue(gone("i7s"));
		assertEquals("SUCCESS pause1 1", await(7031, "SUCCESS pause1 1"));
		Thread.sleep(300);
		assertEquals("PENDING null 0", task(7032));
		// 7032 stays PENDING after the pause; calling suspend with false lets it run.
		bts.suspend(D, "i7p", false);
		assertEquals("SUCCESS ok1 1", await(7032, "SUCCESS ok1 1"));
		assertEquals("SUCCESS ok1 1", await(7042, "SUCCESS ok1 1"));
		assertTrue(RUN.get(7042L) - RUN.get(7041L) >= 600);
		assertTrue(gone("i7p") && gone("i7d"));
		assertEquals("PENDING null 0", task(7022));
	}

	@Test
	public void cycle() throws Exception {
		conf(7051, "i7c", "ok", "000000");
		conf(7052, "i7c", "ok", "000000", 7051);
		conf(7053, "i7c", "ok", "000000", 7052);
		conf(7054, "i7c", "ok", "000000", 7053);
		// 7051 to 7054 form a chain. Adding "7052 depends on 7054" closes the loop 7052 → 7053 →
		// 7054 → 7052. checkCycle reports it as four tasks, repeating the first at the end, and
		// may start at any member, which the contains check allows.
		BatchTaskChecker ch = Gray.newBean(BatchTaskChecker.class);
		// The checker's queries run on the default data source selected for this block.
		try (AutoCloseable a = Gray.get(DaoService.class).selectDefaultDataSource()) {
			assertNull(ch.checkCycle());
			x("insert into t_task_dependent(task_id, dependent_id) values (7052, 7054)");
			List<Task> cy = ch.checkCycle();
			String s = "";
			for (Task t : cy)
				s += t.getTaskId() + ",";
			assertEquals(4, cy.size());
			assertTrue(s, "7052,7053,7054,7052,7053,7054,".contains(s));
			// A group containing a cycle is refused before any t_task_date row is written.
			assertThrows(SystemException.class, () -> bts.start(D, "i7c", false));
			assertNull(counts("i7c"));
			// 环路中有未启用的任务
			x("update t_task_conf set active='DEACTIVE' where task_id=7053");
			assertEquals(4, ch.checkCycle().size());
		} finally {
			// Removing the dependencies in finally keeps the cycle from affecting later runs, even
			// when an assertion fails.
			x("delete from t_task_dependent where task_id between 7050 and 7059");
		}
	}
}
