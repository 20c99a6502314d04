package com.pelratra.frame.tcc;

import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.redis.RedisService;
import com.pelratra.gray.api.enumi.enums.StatusEnum;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 事务步骤基类<br>
 * 每一个事务步骤都必须从此类继承.<br>
 */
public abstract class TccStep<T extends TransBase> {
	private static final Logger log = LoggerFactory.getLogger(TccStep.class);

	/** 待执行 */

	public static final StatusEnum PENDING = StatusEnum.PENDING;
	/** 成功 */

	public static final StatusEnum SUCCESS = StatusEnum.SUCCESS;
	/** 失败 */
	public static final StatusEnum FAIL = StatusEnum.FAIL;
	/** 正在处理 */
	public static final StatusEnum PROCESSING = StatusEnum.PROCESSING;
	/** 不明 */
	public static final StatusEnum UNKWON = StatusEnum.UNKNOWN;
	/** 正在冲正中 */
	public static final StatusEnum RECOVERING = StatusEnum.RECOVERING;

	/**
	 * Negative values are signals, not delays: 0 means carry on at once, a positive value is a
	 * wait before the next run, and STOP, ASYNC or RECOVERIED end the current run.
	 */
	public static final int STOP = -1;
	public static final int ASYNC = -2;
	public static final int RECOVERIED = -3;

	/**
	 * The number of delayed queries each transaction may make; its calls to getNextQueryDelay are
	 * counted in the Redis hash under field "QUERY:"+txnNo.
	 */
	protected static int MAX_QUERY_TIMES = 10;

	@Resource
	protected RedisService rs;
	@Resource
	protected TccService ts;

	public abstract void doTry(T model);

	public abstract void doConfirm(T model);

	public abstract void doCancel(T model);

	public abstract void doQuery(T model);

	public abstract void doRecovery(T model);

	public StatusEnum getStepStatus(T model) {
		return model.getTccStepStatus();
	}

	public void setStepStatus(T model, StatusEnum status) {
		model.setTccStepStatus(status);
	}

	/**
	 * Returns 0 when immediately is true, STOP once the transaction has used up its queries,
	 * otherwise 60 after counting one; from 10 that allows ten delayed polls before STOP.
	 */
	public int getNextQueryDelay(T model, boolean immediately) {
		if (immediately)
			return 0;
		long times;
		try (Jedis j = rs.getJedis()) {
			times = j.hincrBy(ts.getRedisKey(model.getTxnDate()), "QUERY:" + model.getTxnNo(), 1);
		}
		log.debug("=======MAX_QUERY_TIMES=======    {}/{}", times, MAX_QUERY_TIMES);
		if (times > MAX_QUERY_TIMES)
			return STOP;
		return 60;
	}

	/**
	 * Stored both on the model and in the Redis hash under field "TIME:"+txnNo, so the time
	 * survives a model that is reloaded without it.
	 */
	public void setActionTime(T model) {
		model.setTccStepTime(System.currentTimeMillis());
		String timestamp = model.getTccStepTime() + "";
		String key = ts.getRedisKey(model.getTxnDate());
		try (Jedis j = rs.getJedis()) {
			j.hset(key, "TIME:" + model.getTxnNo(), timestamp);
		}
	}

	/**
	 * Order is model, then Redis, then the current time; a fallback time is kept on the model but
	 * never written to Redis.
	 */
	public long getActionTime(T model) {
		Long time = model.getTccStepTime();
		if (time != null)
			return time;
		String key = ts.getRedisKey(model.getTxnDate());
		try (Jedis j = rs.getJedis()) {
			String s = j.hget(key, "TIME:" + model.getTxnNo());
			if (s == null)
				time = System.currentTimeMillis();
			else
				time = Long.parseLong(s);
		}
		model.setTccStepTime(time);
		return time;

	}
}
