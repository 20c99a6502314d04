/*
 * Integration tests of ChaptchaService against a running Redis reached through RedisService, with
 * the services wired by Gray and configured from the conf directory. They check how keys are laid
 * out: the code is the value at the returned key, and a second key, the key plus the code, starts
 * at "0" and counts wrong guesses. They also check that both keys expire, the return codes of
 * checking, and that wrong guesses made at the same time are each counted.
 */
package com.pelratra.frame.chaptcha;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.redis.RedisService;
import com.pelratra.gray.api.options.OptionLoader;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ChaptchaServiceTest {
	static RedisService rs;
	static ChaptchaService cs;

	@BeforeClass
	public static void init() throws Exception {
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		Gray.add(new DaoService());
		Gray.add(rs = new RedisService());
		Gray.add(cs = new ChaptchaService());
		Gray.init(l.load());
	}

	static String get(String key) {
		// The Jedis connection is closed by try-with-resources after each read.
		try (Jedis j = rs.getJedis()) {
			return j.get(key);
		}
	}

	@Test
	public void generateAndCheck() {
		// generate returns the Redis key; the six-digit code is stored as its value.
		String k = cs.generate("c5", "ok"), c = get(k);
		assertEquals("Captcha:VC-c5-ok", k);
		assertTrue(c.matches("\\d{6}"));
		assertEquals("0", get(k + c));
		try (Jedis j = rs.getJedis()) {
			assertTrue(j.ttl(k) > 0 && j.ttl(k + c) > 0);
		}
		// A match returns 0 and deletes the counter key; a second check with the spent code
		// returns 3.
		assertEquals(0, cs.checking(c, "c5", "ok"));
		assertNull(get(k + c));
		assertEquals(3, cs.checking(c, "c5", "ok"));
	}

	@Test
	public void wrongTriesAndKeys() {
		String k = cs.generate("c5", "bad"), c = get(k);
		// The first two wrong guesses return 1 and keep both keys alive.
		assertEquals(1, cs.checking("x", "c5", "bad"));
		try (Jedis j = rs.getJedis()) {
			assertTrue(j.ttl(k + c) > 0);
		}
		assertEquals(1, cs.checking("x", "c5", "bad"));
		// The third wrong guess returns 2, and both keys are then gone.
		assertEquals(2, cs.checking("x", "c5", "bad"));
		assertNull(get(k));
		assertNull(get(k + c));
		cs.generate("c5", "zero");
		// With a leading 0, the first wrong guess already returns 2 and removes the code.
		assertEquals(2, cs.checking(0, "x", "c5", "zero"));
		assertNull(get("Captcha:VC-c5-zero"));
		// Both the no-argument generate and an empty prefix use the captcha_ key prefix; the loop
		// deletes the two keys that each call creates.
		for (String g : new String[] { cs.generate(), cs.generate("") }) {
			assertTrue(g.startsWith("Captcha:captcha_"));
			try (Jedis j = rs.getJedis()) {
				assertEquals(2, j.del(g, g + j.get(g)).intValue());
			}
		}
		// checking with only a code and no key parts throws NullPointerException.
		assertThrows(NullPointerException.class, () -> cs.checking("1"));
	}

	@Test
	public void concurrentWrongTries() throws Exception {
		ExecutorService es = Executors.newFixedThreadPool(3);
		// The barrier releases all three calls together, so they race on the same counter.
		CyclicBarrier b = new CyclicBarrier(3);
		Callable<Integer> wrong = () -> {
			b.await();
			return cs.checking("x", "c5", "par");
		};
		// 同时的三次错误尝试各计一次，第三次使验证码失效
		for (int i = 0; i < 20; i++) {
			// Each round generates the code again for the same key parts, so every round starts
			// with a fresh counter.
			cs.generate("c5", "par");
			List<Future<Integer>> fs = es.invokeAll(Collections.nCopies(3, wrong));
			List<Integer> r = new ArrayList<>();
			for (Future<Integer> f : fs)
				r.add(f.get());
			Collections.sort(r);
			// The sorted results must be 1, 1, 2: exactly one of the three calls sees the limit,
			// which shows that no increment is lost.
			assertEquals(Arrays.asList(1, 1, 2), r);
		}
		es.shutdown();
	}
}
