/*
 * Drives TccService with transaction type T5, made of three S steps whose outcomes come from the
 * plan characters. Every step callback appends a token to L, so the assertions compare call order,
 * such as "t0t1t2c0c1c2". Unfinished transactions leave TYPE, SHARDING and MODEL fields in a Redis
 * hash per date, and the tests poll until TYPE is gone. Automatic recovery is turned off by
 * option, so the tests call doRecovery and resumeAll themselves. Query and recovery tokens carry
 * the current sharding, which shows they run on node 0.
 */
package com.pelratra.frame.tcc;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.pelratra.frame.Gray;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.redis.RedisService;
import com.pelratra.frame.server.ServerService;
import com.pelratra.frame.timer.TaskService;
import com.pelratra.gray.api.enumi.enums.StatusEnum;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class TccServiceTest {
	/**
	 * StringBuffer, because task threads append to the log while the test reads it.
	 */
	static final StringBuffer L = new StringBuffer();
	/**
	 * Each test appends its own digit, giving it a separate Redis date key that clean later
	 * deletes.
	 */
	static final String D = "2050010";
	static TccService ts;
	static DaoService ds;
	static RedisService rs;
	static long t0;

	/** plan的第i个字符决定第i步：S成功 F失败 P处理中(1秒后查询) A结果不明(异步等待) R恢复未完成(1秒后再恢复) Q默认查询间隔 */
	public static class M extends TransBase {
		public String plan;
	}

	static class S extends TccStep<M> {
		int i;

		S(int i) {
			this.i = i;
		}

		char c(M m) {
			return m.plan.charAt(i);
		}

		public void doTry(M m) {
			L.append("t" + i);
			setStepStatus(m, c(m) == 'S' ? SUCCESS : c(m) == 'F' ? FAIL : c(m) == 'P' ? PROCESSING : UNKWON);
		}

		public void doQuery(M m) {
			L.append("q" + i + "@" + ds.getSharding());
			setStepStatus(m, SUCCESS);
		}

		public void doConfirm(M m) {
			L.append("c" + i);
		}

		public void doCancel(M m) {
			L.append("x" + i);
		}

		public void doRecovery(M m) {
			L.append("r" + i + "@" + ds.getSharding());
			// R：首次恢复仍在进行，改为P，下次恢复成功
			if (c(m) == 'R') {
				t0 = System.currentTimeMillis();
				m.plan = m.plan.replace('R', 'P');
				setStepStatus(m, RECOVERING);
			} else
				setStepStatus(m, SUCCESS);
		}

		public int getNextQueryDelay(M m, boolean now) {
			// 'Q' uses the default delay. Otherwise an immediate query gets 0, 'P' gets 1, and any
			// other character gets ASYNC, so the step waits for recovery.
			return c(m) == 'Q' ? super.getNextQueryDelay(m, now) : now ? 0 : c(m) == 'P' ? 1 : ASYNC;
		}
	}

	static class C extends TccTransCreator<M> {
		C() {
			type = "T5";
			for (int i = 0; i < 3; i++)
				addStep(new S(i));
		}

		/**
		 * Nothing is loaded from the database; recovery rebuilds the transaction from the JSON
		 * MODEL kept in Redis.
		 */
		public TccTrans<M> loadFromDb(String sn) {
			return null;
		}

		public TccTrans<M> loadFromRedis(String sn, String json) {
			return create(sn, JSON.parseObject(json, M.class));
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		Options o = l.load();
		o.add("server.id", "String", "t5");
		o.add("tcc.recovery", "Boolean", "false");
		Gray.add(ds = new DaoService());
		Gray.add(new ServerService());
		Gray.add(rs = new RedisService());
		Gray.add(new TaskService());
		Gray.add(ts = new TccService());
		Gray.init(o);
		ts.register(new C());
		// 测试线程在结点0上交易
		ds.selectDataSource(0);
	}

	@AfterClass
	public static void clean() throws Exception {
		// 任务线程结束交易后还会再存一次MODEL
		Thread.sleep(300);
		try (Jedis j = rs.getJedis()) {
			// Covers the five date keys D+1 to D+5 used by the tests.
			for (int i = 1; i < 6; i++)
				j.del(ts.getRedisKey(D + i));
		}
	}

	static TccTrans<M> run(String date, String sn, String plan) {
		M m = new M();
		m.plan = plan;
		m.setTxnDate(date);
		m.setTxnNo(sn);
		L.setLength(0);
		TccTrans<M> t = ts.newTrans("T5", m);
		ts.doTrans(t);
		return t;
	}

	static String field(String date, String f) {
		try (Jedis j = rs.getJedis()) {
			return j.hget(ts.getRedisKey(date), f);
		}
	}

	static void await(String date, String sn) throws Exception {
		for (int i = 0; i < 50 && field(date, "TYPE:" + sn) != null; i++)
			Thread.sleep(100);
	}

	@Test
	public void confirmAndCancel() {
		TccTrans<M> t = run(D + 1, "a", "SSS");
		assertEquals("t0t1t2c0c1c2", L.toString());
		assertEquals(StatusEnum.SUCCESS, t.getStatus());
		t = run(D + 1, "b", "SSF");
		// A failed third step cancels all three steps in reverse order, including the failed one.
		assertEquals("t0t1t2x2x1x0", L.toString());
		assertEquals(StatusEnum.FAIL, t.getStatus());
		// Finished transactions, successful or failed, leave no fields behind in Redis.
		for (String f : new String[] { "TYPE:a", "SHARDING:a", "TYPE:b", "SHARDING:b" })
			assertNull(field(D + 1, f));
		// An unregistered type gives no transaction.
		assertNull(ts.newTrans("T0", new M()));
	}

	@Test
	public void processingRetriesOnItsSharding() throws Exception {
		run(D + 2, "c", "SPS");
		// 'P' makes doTrans return after t1 and save TYPE and SHARDING. About 1 s later a task
		// thread queries step 1 on node 0, then continues with t2 and the confirms.
		assertEquals("t0t1", L.toString());
		assertEquals("T5", field(D + 2, "TYPE:c"));
		assertEquals("0", field(D + 2, "SHARDING:c"));
		await(D + 2, "c");
		assertEquals("t0t1q1@0t2c0c1c2", L.toString());
	}

	@Test
	public void asyncSavedThenRecovered() throws Exception {
		run(D + 3, "d", "SAS");
		assertEquals("t0t1", L.toString());
		// 'A' saves the model with the waiting step's index, here 1, as the current step.
		assertEquals(1, JSON.parseObject(field(D + 3, "MODEL:d"), M.class).getTccCurrent());
		L.setLength(0);
		ts.doRecovery(ts.getTrans(D + 3, "T5", "d"), null);
		assertEquals("q1@0t2c0c1c2", L.toString());
		assertNull(field(D + 3, "TYPE:d"));
		assertNull(field(D + 3, "MODEL:d"));
		run(D + 3, "e", "SAS");
		L.setLength(0);
		ts.resumeAll(D + 3);
		await(D + 3, "e");
		// After resumeAll, step 1 is queried and step 2 is expected to go through doRecovery
		// instead of doTry.
		assertEquals("q1@0r2@0c0c1c2", L.toString());
	}

	@Test
	public void recoveringWaitsOnItsSharding() throws Exception {
		run(D + 4, "f", "SAR");
		L.setLength(0);
		ts.resumeAll(D + 4);
		await(D + 4, "f");
		// 'R' makes the first recovery return RECOVERING and records t0; the second recovery, at
		// least 1 s later, succeeds.
		assertEquals("q1@0r2@0r2@0c0c1c2", L.toString());
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
	}

	@Test
	public void queryLimitPerTransaction() {
		TccStep<M> s = new C().steps.get(0);
		M a = new M(), b = new M();
		a.plan = b.plan = "Q";
		a.setTxnDate(D + 5);
		b.setTxnDate(D + 5);
		a.setTxnNo("g");
		b.setTxnNo("h");
		for (int i = 0; i < 10; i++)
			assertEquals(60, s.getNextQueryDelay(a, false));
		// The default delay is 60 for ten queries of one transaction, then STOP; b still gets 60,
		// so the limit is counted per transaction.
		assertEquals(TccStep.STOP, s.getNextQueryDelay(a, false));
		assertEquals(60, s.getNextQueryDelay(b, false));
	}
}
