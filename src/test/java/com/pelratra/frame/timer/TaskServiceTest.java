/*
 * Configures TaskService through options with cron tasks and runs them on a pool of one thread. It
 * also schedules jobs after a delay, at a set time and at once, and checks that each run saw a log
 * id and a "uuid" entry in ThreadContext. The private tasks and cron fields are read by
 * reflection. reload is then expected to replace the cron tasks, to throw on a class that is not a
 * task, and, when system.test is true, to keep the previous tasks instead of throwing.
 */
package com.pelratra.frame.timer;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.server.ServerService;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;
import org.junit.Test;

public class TaskServiceTest {
	static Map<String, Object[]> R = new ConcurrentHashMap<>();

	public static class Job implements Runnable {
		String tag = "cron";

		public Job() {
		}

		Job(String t) {
			tag = t;
		}

		public void run() {
			R.put(tag, new Object[] { Gray.getLogId(), ThreadContext.get("uuid"), System.currentTimeMillis() });
		}
	}

	static Options tasks(Options o, String... kv) throws Exception {
		for (int i = 0; i < kv.length; i += 3) {
			String p = "task." + kv[i] + ".";
			o.add(p + "name", "String", "c" + kv[i]);
			o.add(p + "class", "Class", kv[i + 1]);
			// This expression fires only once a year, so the test launches the task by hand.
			o.add(p + "cron", "String", "0 0 1 1 *");
			if (kv[i + 2] != null)
				o.add(p + "servers", "String", kv[i + 2]);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	static <T> T f(Object o, String n) throws Exception {
		Field f = TaskService.class.getDeclaredField(n);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	@Test
	public void jobs() throws Exception {
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		String job = Job.class.getName();
		Options o = tasks(l.load(), "1", job, "x , local", "2", job, "x");
		o.add("task.pool.size", "Integer", "1");
		Gray.add(new DaoService());
		Gray.add(new ServerService());
		TaskService ts = new TaskService();
		Gray.add(ts);
		Gray.init(o);

		List<String> ids = f(ts, "tasks");
		Scheduler cron = f(ts, "cron");
		// Only task 1, whose servers list includes "local", is expected to be scheduled; task 2
		// lists only "x".
		assertEquals(1, ids.size());
		long t0 = System.currentTimeMillis();
		cron.launch(cron.getTask(ids.get(0)));
		ts.schedule("d", new Job("d"), 200);
		ts.schedule("at", new Job("at"), new Date(t0 + 400));
		for (int i = 0; i < 100 && !R.containsKey("at"); i++)
			Thread.sleep(100);
		ts.schedule("now", new Job("now"));
		for (int i = 0; i < 100 && !R.containsKey("now"); i++)
			Thread.sleep(100);
		// 单线程池：未释放的log id会使下一次运行失败
		for (String k : new String[] { "cron", "d", "at", "now" }) {
			Object[] r = R.get(k);
			assertNotNull(k, r);
			assertNotNull(r[0]);
			assertNotNull(r[1]);
		}
		assertTrue((long) R.get("d")[2] >= t0 + 200);
		assertTrue((long) R.get("at")[2] >= t0 + 400);

		// Tasks without a servers option are all expected to be scheduled, and the earlier task is
		// removed.
		ts.reload(tasks(new Options(), "3", job, null, "5", job, null));
		List<String> ids2 = f(ts, "tasks");
		assertEquals(2, ids2.size());
		assertNull(cron.getTask(ids.get(0)));
		assertNotNull(cron.getTask(ids2.get(1)));
		Options bad = tasks(new Options(), "1", "java.lang.String", null);
		assertThrows(Exception.class, () -> ts.reload(bad));
		bad.add("system.test", "Boolean", "true");
		ts.reload(bad);
		// The same list object shows the bad reload left the previous tasks untouched.
		assertSame(ids2, f(ts, "tasks"));
		assertNotNull(cron.getTask(ids2.get(0)));
	}
}
