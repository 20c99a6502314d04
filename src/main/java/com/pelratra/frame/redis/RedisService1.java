/*
 * Plays the same role as RedisService but keeps one Pool field plus every parameter needed to
 * rebuild it. getJedis counts consecutive pool-exhaustion failures in an atomic counter, and every
 * successful borrow resets it. When the count exceeds redis.allow.count, initPool replaces the
 * pool and the borrow is retried once. Other Jedis errors propagate unchanged, and auth and select
 * failures close the borrowed connection before rethrowing.
 */
package com.pelratra.frame.redis;

import com.pelratra.frame.Service;
import com.pelratra.gray.api.options.Options;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * Redis服务<br>
 * redis.sentinel=true redis服务是否开通高可用机制<br>
 * 获取连接连续失败超过redis.allow.count次时重建连接池<br>
 */
public class RedisService1 extends Service {
	
	private final static Logger log = LoggerFactory.getLogger(RedisService1.class); 
	// 是否是高可用模式
	private boolean sentinel;
	// 连接池
	private Pool<Jedis> pool;
	// 直连模式redis密码
	private String password;

	// redis连接超时
	private Integer timeout;
	// 最大连接
	private Integer connect;   
	
	//直連模式主機，用來重建連接池
	private String host;  
	 
	private Integer port;   
	
	//連續獲取連接錯誤的允許次數，超過後重建連接池
	private Integer allowedCount;  
	
	//當前實際錯誤
	private final AtomicInteger inFactCount = new AtomicInteger(0); 
	
	//原始參數，用來重建連接池  
	private String master;  
	
	private boolean sentinelAuth; 
	
	private String sentinelPassword;  
	
	//集羣節點，用來重建連接池
	private volatile Set<String> sentinelSet;  

	@Override
	public String getName() {
		return "Redis服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		this.sentinel = options.get("redis.sentinel", false);
		// 超时
		this.timeout = options.get("redis.timeout", 2000);
		// 最大连接数
		this.connect = options.get("redis.max.conn", 8);
		//直連模式賦值使用
		this.host = options.get("redis.host");  
		this.port = options.get("redis.port");   
		// With the default of 100, the 101st consecutive exhaustion failure triggers a rebuild.
		this.allowedCount = options.get("redis.allow.count", 100);
		if (this.sentinel) {
			// 高可用模式 获取主节点
			this.master = options.get("redis.sentinel.master");
			// 获取群集节点
			this.sentinelSet = new HashSet<String>();
			for (int i = 0; i < 30; i++) {
				String s = options.get("redis.sentinel." + i, null);
				if (s != null) {
					this.sentinelSet.add(s);
				}
			}
			// 群集是否启用密码
			this.sentinelAuth = options.get("redis.sentinel.auth", false);
			if (this.sentinelAuth) {
				this.sentinelPassword = options.get("redis.sentinel.password");
				this.pool = new JedisSentinelPool(this.master, this.sentinelSet, this.initPoolConfig(), this.timeout, this.sentinelPassword);
			} else {
				this.pool = new JedisSentinelPool(this.master, this.sentinelSet, this.initPoolConfig(), this.timeout);
			}
		} else {
			// Set only in direct mode; in sentinel mode it stays null, so getJedis skips auth.
			this.password = options.get("redis.password", null);
			// 不是高可用模式 直接使用连接池
			this.pool = new JedisPool(this.initPoolConfig(), this.host, this.port, this.timeout);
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
		try{
			jedis = this.pool.getResource();
			// Any successful borrow clears the failure streak.
			this.inFactCount.set(0);
		}catch(JedisException e){   
			// Matches the exact message text, so any other JedisException is rethrown without
			// being counted.
			if(!"Could not get a resource from the pool".equals(e.getLocalizedMessage())){ 
				throw e;
			}
			log.warn("当前获取连接池连续错误笔数：{}/{}", this.inFactCount.incrementAndGet(), this.allowedCount);
			// Strictly greater: with allowedCount 100, failures 1 to 100 are rethrown to the
			// caller.
			if(this.inFactCount.get()> this.allowedCount){ 
				int numActive = this.pool.getNumActive();
				log.warn("Jedis连接池已使用：{}/{}，可能已耗尽：[JedisException: {}]", numActive, this.connect, e.getLocalizedMessage());
				// Connections still held from the old pool are closed when they are returned.
				this.initPool();
				// Only one retry, on the new pool; if it fails, the exception propagates from this
				// handler.
				jedis = this.pool.getResource();
				this.inFactCount.set(0);
			}else{
				throw e;
			}  
		}
		
		try {
			if (!this.sentinel) {
				// 配置了密码时进行认证
				if (jedis != null && this.password != null) {
					jedis.auth(this.password);
				}
			}
			jedis.select(index);
		} catch (RuntimeException e) {
			// 认证或选库失败时归还已借出的连接
			jedis.close();
			throw e;
		}
		return jedis;
	} 
	
	//初始化連接池參數配置類
	private GenericObjectPoolConfig initPoolConfig(){
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(this.connect);
		config.setMaxWaitMillis(this.timeout);
		config.setTestWhileIdle(true);
		//連接池實行空間回收策略的週期（毫秒）
		config.setTimeBetweenEvictionRunsMillis(60 * 1000);
		//任何閒置連接的最少有效時間，超過這個時間就被釋放（毫秒）
		config.setMinEvictableIdleTimeMillis(60 * 1000 * 5);
		return config;
	}
	
	//重建Jedis連接池
	private void initPool(){ 
		log.debug("正在初始化Jedis连接池......");
		// 旧池在新池建成后销毁，其上仍借出的连接归还时随之关闭
		Pool<Jedis> old = this.pool;
		if (!this.sentinel) {
			// Rebuilt from the fields saved in initialize, so the options object is not needed
			// again.
			this.pool = new JedisPool(this.initPoolConfig(), this.host, this.port, this.timeout);
		} else {
			//群集啟用密碼驗證
			if (this.sentinelAuth) {
				this.pool = new JedisSentinelPool(this.master, this.sentinelSet, this.initPoolConfig(), this.timeout, this.sentinelPassword);
			} else {
				this.pool = new JedisSentinelPool(this.master, this.sentinelSet, this.initPoolConfig(), this.timeout);
			}
		}
		old.destroy();
		log.debug("Jedis连接池初始化完成！");
	} 

	// 返还Jedis实例
	public void close(Jedis jedis) {
		// Accepts null, the same as RedisService.close.
		if (jedis != null) {
			jedis.close();
		}
	}
}
