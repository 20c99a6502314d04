/*
 * Starts a password-protected redis-server and a sentinel watching it, on free local ports in a
 * temp directory. It then registers DaoService and RedisService in Gray with options that point at
 * that server. The tests cover direct database selection, sentinel-mode connections, and
 * RedisService1 recovering after failures in a row. Values are read back over a separate raw
 * connection, and the processes and directory are removed after the class.
 */
package com.pelratra.frame.redis;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/** 要求密码的自建redis-server及监视它的哨兵 */
public class RedisServiceTest {
	static final String PW = "pw5";
	static File dir;
	static int port, sport;
	static List<Process> ps = new ArrayList<>();

	/**
	 * Binding port 0 lets the OS pick an unused port; the socket is closed and only the number is
	 * kept.
	 */
	static int free() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Launches redis-server with the given arguments and logs to "<port>.log". It then tries a TCP
	 * connect up to 50 times, 100 ms apart (about 5 s). If the port never opens it returns
	 * quietly, and the tests fail later instead.
	 */
	static void start(int p, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("redis-server"));
		cmd.addAll(List.of(args));
		ps.add(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, p + ".log")).start());
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", p)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Loads the conf directory, then adds each triple from kv as name, type and value; a kv length
	 * that is not a multiple of three throws ArrayIndexOutOfBoundsException.
	 */
	static Options opts(String... kv) throws Exception {
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		Options o = l.load();
		for (int i = 0; i < kv.length; i += 3)
			o.add(kv[i], kv[i + 1], kv[i + 2]);
		return o;
	}

	@BeforeClass
	public static void init() throws Exception {
		dir = Files.createTempDirectory("redis5").toFile();
		port = free();
		sport = free();
		// The empty --save and --appendonly no keep this server from writing its data to disk.
		start(port, "--port", "" + port, "--bind", "127.0.0.1", "--requirepass", PW, "--save", "", "--appendonly", "no");
		// The sentinel config names the master m5 with a quorum of 1 and gives it the master
		// password; it goes in a file because sentinel mode needs a config file.
		Files.writeString(new File(dir, "s.conf").toPath(), "port " + sport + "\nbind 127.0.0.1\nsentinel monitor m5 127.0.0.1 " + port + " 1\nsentinel auth-pass m5 " + PW + "\n");
		start(sport, "s.conf", "--sentinel");
		Gray.add(new DaoService());
		Gray.add(new RedisService());
		// The added options override redis.port and redis.password, so the service reaches the
		// server started above rather than the one in conf.
		Gray.init(opts("redis.port", "Integer", "" + port, "redis.password", "String", PW));
	}

	@AfterClass
	public static void stop() throws Exception {
		// All processes get destroy first and are waited on afterwards, so they shut down in
		// parallel before the directory is deleted.
		for (Process p : ps)
			p.destroy();
		for (Process p : ps)
			p.waitFor();
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * This reads through its own connection, not through RedisService, so the check does not
	 * depend on the pool under test.
	 */
	static String get(int db, String key) {
		try (Jedis raw = new Jedis("127.0.0.1", port)) {
			raw.auth(PW);
			raw.select(db);
			return raw.get(key);
		}
	}

	@Test
	public void direct() {
		RedisService rs = Gray.get(RedisService.class);
		try (Jedis j = rs.getJedis(7)) {
			j.set("k", "a");
		}
		// The pooled connection used for database 7 may come back here, so a null result shows the
		// default database is selected again.
		try (Jedis j = rs.getJedis()) {
			assertNull(j.get("k"));
		}
		assertEquals("a", get(7, "k"));
		// 选库失败的连接归还池中，多于池容量的失败不致耗尽连接池
		for (int i = 0; i < 9; i++)
			assertEquals("ERR DB index is out of range", assertThrows(JedisDataException.class, () -> rs.getJedis(99)).getMessage());
	}

	@Test
	public void sentinel() throws Exception {
		Options o = opts("redis.sentinel", "Boolean", "true", "redis.sentinel.master", "String", "m5", "redis.sentinel.2", "String", "127.0.0.1:" + sport, "redis.sentinel.auth", "Boolean", "true", "redis.sentinel.password", "String", PW);
		RedisService a = new RedisService();
		RedisService1 b = new RedisService1();
		a.initialize(o);
		b.initialize(o);
		// Two separate service instances built from the same sentinel options each select their
		// own database on the master.
		try (Jedis j = a.getJedis(3); Jedis k = b.getJedis(4)) {
			j.set("s", "a");
			k.set("s", "b");
		}
		assertEquals("a", get(3, "s"));
		assertEquals("b", get(4, "s"));
	}

	@Test
	public void rebuildAfterFailuresInARow() throws Exception {
		RedisService1 s = new RedisService1();
		// A pool of one connection and a failure allowance of 1 make a single bad select followed
		// by a pool timeout enough to reach the rebuild.
		s.initialize(opts("redis.port", "Integer", "" + port, "redis.password", "String", PW, "redis.max.conn", "Integer", "1", "redis.allow.count", "Integer", "1", "redis.timeout", "Integer", "200"));
		assertThrows(JedisDataException.class, () -> s.getJedis(99));
		Jedis a = s.getJedis(5);
		assertEquals("Could not get a resource from the pool", assertThrows(JedisException.class, () -> s.getJedis(5)).getMessage());
		a.close();
		a = s.getJedis(5);
		assertThrows(JedisException.class, () -> s.getJedis(5));
		// a is still borrowed from a pool of one, so the test expects this borrow to work only
		// because the failures in a row made the service build a new pool.
		try (Jedis b = s.getJedis(6)) {
			b.set("r", "1");
		}
		assertEquals("1", get(6, "r"));
		a.close();
	}
}
