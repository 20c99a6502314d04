package com.pelratra.frame.chaptcha;

import com.pelratra.frame.Service;
import com.pelratra.frame.redis.RedisService;
import com.pelratra.gray.api.options.Options;

import java.security.SecureRandom;
import java.util.Random;

import javax.annotation.Resource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 
 * <p>
 * 验证码服务
 * </p>
 * 
 * 
 */
public class ChaptchaService extends Service {

	/** 安全随机数 */
	private Random random = new SecureRandom();
	/** 最大尝试次数 */
	private final int MAX = 3;
	/** 超时时间=60s */
	private final int TIME = 60;
	/** 计数key存在时加一 */
	private static final String INCR = "if redis.call('exists', KEYS[1]) == 1 then return redis.call('incr', KEYS[1]) end return false";

	@Resource
	private RedisService rs;

	@Override
	public String getName() {
		return "验证码服务";
	}

	@Override
	public void initialize(Options options) throws Exception {

	}

	@Override
	public void reload(Options options) throws Exception {

	}

	/**
	 * <p>
	 * 面向验证码的应用，生成验证码key，并将其生成的验证码缓存redis
	 * <p>
	 * 
	 * @param expire
	 *            过期时间
	 * @param key
	 *            唯一标识
	 * @return 缓存key
	 */
	public String generate(int expire, String key) {
		// A blank key gets a generated one. Example: millis ending 123456 and random 4321 give
		// "Captcha:captcha_123456-004321".
		if (key == null || key.isEmpty()) {
			key = String.format("Captcha:captcha_%06d-%06d", System.currentTimeMillis() % 1000000,
					random.nextInt(100000));
		}
		final String code = String.format("%06d", random.nextInt(1000000));
		// The counter key is the key followed by the code, so "Captcha:VC-u1" with code "012345"
		// gives "Captcha:VC-u1012345". checking rebuilds it from the stored code.
		final String countKey = String.format("%s%s", key, code);
		// Both keys are set and expired in one pipeline and share the same expire in seconds.
		try (final Jedis jedis = rs.getJedis()) {
			// 开管道模式
			final Pipeline p = jedis.pipelined();
			// 存储验证码
			p.set(key, code);
			// 尝试次数计数
			p.set(countKey, "0");
			p.expire(key, expire);
			p.expire(countKey, expire);
			// 提交
			p.sync();
		}
		return key;
	}

	/**
	 * <p>
	 * 面向验证码的应用，生成验证码key，并将其生成的验证码缓存redis
	 * <p>
	 * 
	 * @param key
	 *            唯一标识
	 * @return 缓存key
	 */
	public String generate(String key) {
		return this.generate(TIME, key);
	}

	/**
	 * <p>
	 * 面向验证码的应用，生成验证码key，并将其生成的验证码缓存redis
	 * <p>
	 * 
	 * @param keys
	 *            唯一标识
	 * @return 缓存key
	 */
	public String generate(String... keys) {
		return this.generate(TIME, keys);
	}

	/**
	 * <p>
	 * 面向验证码的应用，生成验证码key，并将其生成的验证码缓存redis
	 * <p>
	 * 
	 * @param expire
	 *            过期时间
	 * @param keys
	 *            唯一标识
	 * @return 缓存key
	 */
	public String generate(int expire, String... keys) {

		// With no keys this falls back to a generated key with the 60s TIME, and the given expire
		// is not used.
		if (keys == null || keys.length < 1) {
			return this.generate("");
		}
		// Example: ("u1","login") gives "Captcha:VC-u1-login". checking(String...) must build the
		// key the same way.
		StringBuffer sb = new StringBuffer("Captcha:VC");
		for (String key : keys) {
			sb.append("-").append(key);
		}
		return this.generate(expire, sb.toString());
	}

	/**
	 * <p>
	 * 验证码校验
	 * <p>
	 * 
	 * @param count
	 *            验证次数
	 * @param code
	 *            待验证码
	 * @param key
	 *            生成key
	 * @return 0:校验通过;1：输入错误；2：尝试次数过多；3:已失效
	 */
	public int checking(final int count, final String code, final String key) {

		try (final Jedis jedis = rs.getJedis()) {
			// 验证码是否存在
			String vcode = jedis.get(key);
			// 3 means the code is missing or expired. A correct code deletes both keys, so it
			// passes only once.
			if (vcode == null) {
				return 3;
			}
			// 计数key
			String countKey = String.format("%s%s", key, vcode);
			// 检查验证码
			if (vcode.equals(code)) {
				jedis.del(key);
				jedis.del(countKey);
				return 0;
			}
			// 计数key存在时原子加一（保留其过期时间），不存在时不创建，返回null
			Long counted = (Long) jedis.eval(INCR, 1, countKey);
			// 次数
			if (counted != null) {
				// The counter starts at "0". With count 3, wrong tries one and two return 1 and
				// the third deletes both keys and returns 2. count 0 ends on the first wrong try.
				// A missing counter returns 1 without counting.
				int curr = counted.intValue();
				// 是否超过最大值
				if (count == 0) {

					jedis.del(key);
					jedis.del(countKey);
					// 达到尝试次数限制
					return 2;
				} else if (curr < count) {
					// 计数已由INCR写入
				} else {
					jedis.del(key);
					jedis.del(countKey);
					// 达到尝试次数限制
					return 2;
				}
			}
			// 验证码错误
			return 1;
		}
	}

	/**
	 * <p>
	 * 验证码校验
	 * <p>
	 * 
	 * @param code
	 *            待验证码
	 * @param key
	 *            生成key
	 * @return 0:校验通过;1：输入错误；2：尝试次数过多；3：已失效
	 */
	public int checking(String code, String key) {
		return this.checking(MAX, code, key);
	}

	/**
	 * <p>
	 * 验证码校验
	 * <p>
	 * 
	 * @param count
	 *            验证次数
	 * @param code
	 *            待验证码
	 * @param keys
	 *            生成key
	 * @return 0:校验通过;1：输入错误；2：尝试次数过多；3：已失效
	 */
	public int checking(final int count, final String code, final String... keys) {

		// Unlike generate, empty keys are rejected here.
		if (keys == null || keys.length < 1) {
			throw new NullPointerException("keys cannot be null");
		}
		// 校验编码
		StringBuffer sb = new StringBuffer("Captcha:VC");
		for (String key : keys) {
			sb.append("-").append(key);
		}
		String key = sb.toString();
		return this.checking(count, code, key);
	}

	/**
	 * <p>
	 * 验证码校验
	 * <p>
	 * 
	 * @param code
	 *            待验证码
	 * @param keys
	 *            生成key
	 * @return 0:校验通过;1：输入错误；2：尝试次数过多；3：已失效
	 */
	public int checking(String code, String... keys) {
		return this.checking(MAX, code, keys);
	}
}
