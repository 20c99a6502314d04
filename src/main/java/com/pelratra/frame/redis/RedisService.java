/*
 * Hands out Jedis connections from either a direct pool or a sentinel pool, chosen once in
 * initialize from redis.sentinel. getJedis borrows a connection, authenticates direct-mode
 * connections when a password is set, and selects the requested database. If either step fails, it
 * closes the connection before rethrowing. Callers give connections back through close. reload
 * does nothing, so option changes take effect only on a new initialize.
 */
package com.pelratra.frame.redis;

import com.pelratra.frame.Service;
import com.pelratra.gray.api.options.Options;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;

/**
 * Redis服务
 * 
 */
public class RedisService extends Service {

	// 是否是高可用模式
	private boolean sentinel;
	// 群集是否启用密码
	private boolean sentinelAuth;
	// 直连模式
	private JedisPool directPool;
	// 直连模式redis密码
	private String password;
	// 哨兵高可用模式
	private JedisSentinelPool sentinelPool;

	// redis连接超时
	private Integer timeout;
	// 最大连接
	private Integer connect;

	@Override
	public String getName() {
		return "Redis服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		// This flag decides which pool is built. Only one of directPool and sentinelPool is set
		// afterwards.
		this.sentinel = options.get("redis.sentinel", false);
		// 超时
		this.timeout = options.get("redis.timeout", 2000);
		// 最大连接数
		this.connect = options.get("redis.max.conn", 8);
		// 初始化连接池配置
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// The same timeout is used as the wait limit when borrowing a connection and as the
		// connection timeout passed to the pool.
		config.setMaxTotal(this.connect);
		config.setMaxWaitMillis(this.timeout);
		config.setTestWhileIdle(true);
		// Read in both modes but used only by direct mode; sentinel mode uses
		// redis.sentinel.password.
		this.password = options.get("redis.password", null);

		if (this.sentinel) {
			// 高可用模式 获取主节点
			String master = options.get("redis.sentinel.master");
			// 获取群集节点
			Set<String> set = new HashSet<String>();
			// Sentinel addresses come from redis.sentinel.0 to redis.sentinel.29. Gaps are skipped
			// and duplicate addresses collapse in the set.
			for (int i = 0; i < 30; i++) {
				String s = options.get("redis.sentinel." + i, null);
				if (s != null) {
					set.add(s);
				}
			}
			// 群集是否启用密码
			this.sentinelAuth = options.get("redis.sentinel.auth", false);
			if (this.sentinelAuth) {
				String password = options.get("redis.sentinel.password");
				this.sentinelPool = new JedisSentinelPool(master, set, config, this.timeout, password);
			} else {
				this.sentinelPool = new JedisSentinelPool(master, set, config, this.timeout);
			}
		} else {
			String host = options.get("redis.host");
			int port = options.get("redis.port");
			// 不是高可用模式 直接使用连接池
			this.directPool = new JedisPool(config, host, port, this.timeout);
		}
	}

	@Override
	public void reload(Options options) throws Exception {
	}

	// 获取Jedis实例(默认0号db)
	public Jedis getJedis() {
		return this.getJedis(0);
	}

	// 获取Jedis实例
	public Jedis getJedis(int index) {
		Jedis jedis = null;
		try {
			if (!this.sentinel) {
				jedis = this.directPool.getResource();
				// 配置了密码时进行认证
				if (jedis != null && this.password != null) {
					jedis.auth(this.password);
				}
			} else {
				jedis = this.sentinelPool.getResource();
			}
			// The database is selected on each borrow because callers may ask for different
			// indices.
			jedis.select(index);
		} catch (RuntimeException e) {
			// 认证或选库失败时归还已借出的连接
			if (jedis != null)
				jedis.close();
			throw e;
		}
		return jedis;
	}

	// 返还Jedis实例
	public void close(Jedis jedis) {
		// Accepts null so callers can close in a finally block even if the borrow failed.
		if (jedis != null) {
			jedis.close();
		}
	}

}
