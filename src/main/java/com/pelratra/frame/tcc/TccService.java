/*
 * Runs TCC-style distributed transactions built by creators registered per type string, and keeps
 * a Redis hash per server and day so that unfinished ones can be resumed. `doTrans` records the
 * sn's type and sharding, then `doTrans0` calls `run()` and acts on the returned delay: it
 * reschedules itself, or saves the model JSON to Redis. When recovery is enabled, `initialize`
 * schedules `resumeAll`, which scans the last three days' hashes and replays each sn under its
 * sharding through `doRecovery` and then `doTrans0`. A `DeleteTccSn` given to each transaction
 * clears that sn's fields, and creators must be registered before transactions of their type are
 * created or recovered.
 */
package com.pelratra.frame.tcc;

import com.alibaba.fastjson.JSON;
import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.redis.RedisService;
import com.pelratra.frame.server.ServerService;
import com.pelratra.frame.timer.TaskService;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class TccService extends Service {
	private static final Logger log = LoggerFactory.getLogger(TccService.class);
	
	/**
	 * Keyed by each creator's `getType()`; `newTrans`, `getTrans` and `ResumeAll` all resolve
	 * types here.
	 */
	private Map<String, TccTransCreator<? extends TransBase>> creators = new HashMap<>();
	@Resource
	private RedisService rs;
	
	@Resource
	private DaoService ds;
	
	@Resource
	private TaskService ts;
	
	@Resource
	private ServerService ss;
	
	@Override
	public String getName() {
		return "分布式交易服务";
	}
	
	@Override
	public void initialize(Options options) throws Exception {
		// Recovery is on unless `tcc.recovery` is set to false. The scan is scheduled with a delay
		// of 10000, in the same unit as the retry delays, which are seconds times 1000.
		boolean open = options.get("tcc.recovery", true);
		if(open)
			ts.schedule("TccRecovery", new Runnable() {
				@Override
				public void run() {
					resumeAll();
				}
			}, 10000);
	}
	
	@Override
	public void reload(Options options) throws Exception {
		
	}

	public void register(TccTransCreator<? extends TransBase> creator) {
		// The creator is injected before it is stored. A second creator with the same type
		// replaces the first.
		Gray.inject(creator);
		creators.put(creator.getType(), creator);
	}
	
	/**
	 * 新建交易
	 * @param type
	 * @param model
	 * @return
	 */
	public <T extends TransBase> TccTrans<T> newTrans(Enum<?> type, T model) {
		return newTrans(type, model, model.getTxnNo());
	}
	
	public <T extends TransBase> TccTrans<T> newTrans(Enum<?> type, T model, String sn) {
		return newTrans(type.toString(), model, sn);
	}
	
	public <T extends TransBase> TccTrans<T> newTrans(String type, T model) {
		return newTrans(type, model, model.getTxnNo());
	}
	
	@SuppressWarnings("unchecked")
	public <T extends TransBase> TccTrans<T> newTrans(String type, T model, String sn) {
		TccTransCreator<T> creator = (TccTransCreator<T>) creators.get(type);
		// An unregistered type is logged and gives `null`, so callers must check the result before
		// using it.
		if(creator == null) {
			log.error("不存在指定类型的交易模板: {}", type);
			return null;
		}
		return creator.create(sn, model);
	}
	
	/**
	 * 处理交易
	 * @param tcc
	 */
	public void doTrans(TccTrans<?> tcc) {
		String type = tcc.getType();
		String sn = tcc.getSn();
		
		String date = tcc.getModel().getTxnDate();
		String key = getRedisKey(date);
		try (Jedis jedis = rs.getJedis()) {
			Pipeline p = jedis.pipelined();
			// `TYPE` and `SHARDING` are written before `run()` so that `ResumeAll` can find this
			// sn even if no `MODEL` field is ever saved. `expire` resets the whole day's hash to
			// 172800 seconds on each new transaction.
			p.hset(key, "TYPE:"+sn, type);
			p.hset(key, "SHARDING:"+sn, ds.getSharding()+"");
			p.expire(key, 172800);
			p.sync();
		}
		
		// The cleanup is attached before the first run.
		tcc.setFinally(new DeleteTccSn(date, sn));
		doTrans0(tcc);
	}
	
	/**
	 * 定时处理交易
	 * @param tcc
	 */
	public void doTrans0(TccTrans<?> tcc) {
		String type = tcc.getType();
		
		// A positive result is a retry delay in seconds; for example, 3 reschedules this method
		// after 3000 under the name `type-sn`. A result of -1 or -2 saves the model to Redis, and
		// any other value ends processing here.
		int delay = tcc.run();
		if(delay > 0){
			if(log.isDebugEnabled()) log.debug("执行状态: {}，延迟{}秒后继续尝试", tcc.getModel().getTccStepStatus(), delay);
			ts.schedule(type+"-"+tcc.getSn(), new Runnable() {
				@Override
				public void run() {
					try {
						// The retry runs on the scheduler's thread, so the transaction's sharding
						// is selected again around it.
						try(AutoCloseable ac = ds.selectDataSource(tcc.getSharding())){
							doTrans0(tcc);
						}
					} catch(Exception e) {
						log.error("执行交易错误", e);
					}
				}
			}, delay*1000);
		}else if(delay == -1 || delay == -2){
			saveTransToRedis(tcc);
			return;
		}
	}
	
	/**
	 * 恢复任务
	 * @param tcc
	 */
	public void doRecovery(TccTrans<?> tcc, Runnable callback) {
		String type = tcc.getType();
		
		// Retries work as in `doTrans0`, but any non-positive result, including -1 and -2, runs
		// the callback instead of saving to Redis.
		int delay = tcc.run();
		if(delay > 0){
			ts.schedule(type+"-"+tcc.getSn(), new Runnable() {
				@Override
				public void run() {
					// The retry runs on another thread, so the transaction's sharding is selected
					// again.
					try(AutoCloseable ac = ds.selectDataSource(tcc.getSharding())){
						doRecovery(tcc, callback);
					} catch(Exception e) {
						log.error("恢复交易错误", e);
					}
				}
			}, delay*1000);
		}else if(callback != null){
			callback.run();
		}
	}
	
	/**
	 * 获取交易，Redis中没有时从数据库加载
	 * @param date
	 * @param type
	 * @param sn
	 * @return
	 */
	public <T extends TransBase> TccTrans<T> getTrans(String date, String type, String sn) {
		// Redis is tried first and the database is the fallback. Only a database-loaded
		// transaction is switched to the recovering state; one loaded from Redis keeps the state
		// the creator gives it.
		TccTrans<T> tcc = loadTransFromRedis(date, type, sn);
		if (tcc == null) {
			tcc = loadTransFromDb(type, sn);
			if (tcc != null) {
				tcc.state = tcc.recovering;
			}
		}
		if (tcc != null) {
			tcc.setFinally(new DeleteTccSn(date, sn));
		}
		return tcc;
	}
	
	/**
	 * 保存交易数据至Redis
	 * @param tcc
	 */
	private void saveTransToRedis(TccTrans<?> tcc){
		TransBase model = tcc.getModel();
		try {
			// The model is stored as JSON under `MODEL:sn` in the day's hash. Failures are logged
			// and not rethrown, so the caller carries on either way.
			String json = JSON.toJSONString(model);
			String key = getRedisKey(model.getTxnDate());
			try(Jedis jedis = rs.getJedis()){
				jedis.hset(key, "MODEL:"+tcc.getSn(), json);
			}
		} catch (Exception e) {
			log.error("持久化Tcc交易数据错误", e);
		}
	}
	
	/**
	 * 获取Redis中的交易数据
	 * @param type
	 * @param sn
	 * @return
	 */
	private <T extends TransBase> TccTrans<T> loadTransFromRedis(String date, String type, String sn) {
		String key = getRedisKey(date);
		String json = null;
		try(Jedis jedis = rs.getJedis()){
			json = jedis.hget(key, "MODEL:"+sn);
		}
		// No `MODEL` field gives `null`, which sends `getTrans` to the database.
		if(json == null)
			return null;
		
		@SuppressWarnings("unchecked")
		TccTransCreator<T> creator = (TccTransCreator<T>) creators.get(type);
		
		return creator.loadFromRedis(sn, json);
	}
	
	/**
	 * 从数据库中取交易数据
	 * @param type
	 * @param sn
	 */
	private <T extends TransBase> TccTrans<T> loadTransFromDb(String type, String sn) {
		@SuppressWarnings("unchecked")
		TccTransCreator<T> creator = (TccTransCreator<T>) creators.get(type);
		
		return creator.loadFromDb(sn);
	}
	
	/**
	 * 启动恢复任务
	 */
	public void resumeAll(String date) {
		ResumeAll ra = new ResumeAll(date);
		ts.schedule("TccRecovery-"+date, ra);
	}
	
	public void resumeAll() {
		// Scans today, yesterday and the day before in yyyyMMdd format, each under its own
		// scheduled job.
		Calendar c = Calendar.getInstance();
		resumeAll(DateUtils.format(c.getTime(), "yyyyMMdd"));
		c.add(Calendar.DATE, -1);
		resumeAll(DateUtils.format(c.getTime(), "yyyyMMdd"));
		c.add(Calendar.DATE, -1);
		resumeAll(DateUtils.format(c.getTime(), "yyyyMMdd"));
	}
	
	public String getRedisKey(String date){
		// The key is `TCC:<serverId>:<date>`. `ResumeAll` builds the same string on its own, so
		// the two must change together.
		return String.format("TCC:%s:%s", ss.getServerId(), date);
	}
	
	private class DeleteTccSn implements Runnable {
		private String date;
		private String sn;
		
		public DeleteTccSn(String date, String sn) {
			this.date = date;
			this.sn = sn;
		}
		
		@Override
		public void run() {
			// Removes every field this service writes for the sn from that day's hash, leaving
			// other sns' fields in place.
			String key = getRedisKey(date);
			try(Jedis jedis = rs.getJedis()){
				Pipeline p = jedis.pipelined();
				jedis.hdel(key, "TYPE:"+sn);
				jedis.hdel(key, "SHARDING:"+sn);
				jedis.hdel(key, "TIME:"+sn);
				jedis.hdel(key, "QUERY:"+sn);
				jedis.hdel(key, "MODEL:"+sn);
				p.sync();
			}
		}
	}
	
	private class ResumeAll implements Runnable {
		private String date;
		
		public ResumeAll(String date) {
			this.date = date;
		}
		
		@Override
		public void run() {
			String hkey = String.format("TCC:%s:%s", ss.getServerId(), date);
			log.info("继续执行任务：{}", hkey);
			
			//扫描TYPE
			Map<String, String> trans;
			try(Jedis jedis = rs.getJedis()){
				// The whole hash is read once; only `TYPE:` fields start a recovery, and the other
				// fields for the same sn are looked up in this map.
				trans = jedis.hgetAll(hkey);
			}
			Iterator<Entry<String, String>> it = trans.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, String> entry = it.next();
				String key = entry.getKey();
				if(!key.startsWith("TYPE:"))
					continue;
				String sn = key.substring("TYPE:".length());
				String type = entry.getValue();
				
				String tmp = trans.get("SHARDING:"+sn);
				// An sn without a `SHARDING` field or with an unregistered type is skipped, and
				// its fields stay in Redis.
				if(tmp == null)
					continue;
				int sharding = Integer.parseInt(tmp);
				
				TccTransCreator<? extends TransBase> creator = creators.get(type);
				if (creator == null) {
					continue;
				}
				String json = trans.get("MODEL:"+sn);
				try(AutoCloseable ac = ds.selectDataSource(sharding)) {
					// The saved `MODEL` JSON is used when present; otherwise the transaction is
					// reloaded from the database of its sharding.
					TccTrans<?> tcc = json != null ? creator.loadFromRedis(sn, json) : creator.loadFromDb(sn);
					if (tcc == null) {
						log.warn("未查询到待恢复任务的原交易数据：{}-{}-{}", date, type, sn);
						continue;
					}
					TransBase model = tcc.getModel();
					// The sharding read from Redis is stored on the model.
					model.setTccSharding(sharding);
					tcc.setFinally(new DeleteTccSn(date, sn));
					
					ts.schedule("TCC交易恢复："+type+"-"+sn, new Runnable() {
						
						@Override
						public void run() {
							try {
								try(AutoCloseable ac = ds.selectDataSource(sharding)) {
									// Recovery runs first; once it stops asking for retries, the
									// callback hands the transaction to `doTrans0`, which can
									// reschedule it or save it to Redis again.
									tcc.state = tcc.recovering;
									doRecovery(tcc, new Runnable() {
										@Override
										public void run() {
											doTrans0(tcc);
										}
									});
								}
							} catch(Exception e) {
								log.error("ResumeAll执行错误", e);
							}
						}
					});
				}catch (Exception e) {
					log.error("启动交易恢复任务异常：{}-{}-{}", date, type, sn, e);
				}
			}
		}
	}

}
