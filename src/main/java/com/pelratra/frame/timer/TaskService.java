/*
 * Runs tasks on a shared daemon thread pool from three triggers: cron expressions through a cron4j
 * Scheduler, a one-off Date through a java.util.Timer, and plain delays on the pool itself. The
 * Scheduler and Timer threads only submit work to the pool. initialize must run before any
 * schedule call because it creates the pool, timer and scheduler; it then loads cron tasks from
 * options, and reload replaces that set. Each wrapper allocates a log id, sets a UUID in the log4j
 * ThreadContext when absent, and catches exceptions so one failing run leaves later runs
 * scheduled.
 */
package com.pelratra.frame.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.server.ServerService;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;
import com.pelratra.gray.api.util.RandomUtils;
import com.pelratra.gray.api.util.StringUtils;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskService<br>
 * 定时/周期任务服务<br>
 *
 */
public class TaskService extends Service {
	private static final Logger log = LoggerFactory.getLogger(TaskService.class);

	private final String UUID = "uuid";

	private Scheduler	cron;
	private Timer		timer;
	private ScheduledThreadPoolExecutor	es;
	/**
	 * Scheduler ids from the last load, descheduled on the next one.
	 */
	private List<String>	tasks	= new ArrayList<>();

	@Resource
	private ServerService	ss;

	@Override
	public String getName() {
		return "定时/周期服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		int size = options.get("task.pool.size", 50);
		// Size from task.pool.size, default 50; daemon threads do not keep the JVM alive.
		es = new ScheduledThreadPoolExecutor(size, new ThreadFactoryBuilder().setNameFormat("upp-task-Orders-%d").setDaemon(true).build());
		timer = new Timer("系统定时任务", true);
		cron = new Scheduler();
		cron.setDaemon(true);
		cron.start();
		load(options);
	}

	@Override
	public void reload(Options options) throws Exception {
		load(options);
	}

	private void load(Options options) throws Exception {
		boolean test = options.get("system.test", false);
		// In test mode nothing is scheduled and tasks from an earlier load stay in place.
		if(test)
			return;	//测试阶段，关闭定时服务
		List<String> old = tasks;
		int count = options.get("task.count", 100);
		List<String> tasks0 = new ArrayList<>();
		// Reads task.1 to task.(count-1); the default count of 100 covers task.1 to task.99, and
		// gaps are skipped.
		for(int i = 1; i < count; ++i) {
			String prefix = "task." + i;
			String name = options.get(prefix + ".name", null);
			if(name == null)
				continue;
			String servers = options.get(prefix + ".servers", null);
			if(servers != null) {
				// Splitting "a, b ,c" gives a, b and c; the task loads only where this server's id
				// matches one exactly.
				String[] serverIds = servers.split("[ ]*,[ ]*");
				if(!contains(serverIds, ss.getServerId()))
					continue;
			}
			Class<? extends Runnable> clazz = options.get(prefix + ".class");
			if(!Runnable.class.isAssignableFrom(clazz))
				throw new Exception("周期任务类必须实现Runnable接口: " + clazz.getName());
			Runnable task = clazz.newInstance();
			Gray.inject(task);
			String cron_ = options.get(prefix + ".cron");
			String t = schedule(name, task, cron_);
			tasks0.add(t);
		}
		// New tasks are scheduled before old ones are removed, so both sets are briefly
		// registered.
		tasks = tasks0;
		if(old != null) {
			for(String t : old)
				cron.deschedule(t);
		}
	}

	public String schedule(final String name, final Runnable task, String cron_) throws Exception {
		log.info("安排周期任务：" + name + ": " + cron_ + " " + task.getClass().getName());
		Gray.inject(task);

		final Runnable et = new Runnable() {
			private boolean	running	= false;

			@Override
			public void run() {
				// A tick that fires while the previous run is still going is skipped, not queued.
				synchronized(this) {
					if(running)
						return;
					running = true;
				}
				try {
					Gray.allocLogId();
					if(StringUtils.isEmpty(ThreadContext.get(UUID)))
						ThreadContext.put(UUID, RandomUtils.getUUIDByTimeMillis());
					log.info("开始执行周期任务: {}", name);
					task.run();
				}
				catch(Exception e) {
					log.error("周期任务：{}，执行异常：", name, e);
				}
				finally {
					synchronized(this) {
						running = false;
					}
					log.info("结束执行周期任务: {}", name);
					Gray.releaseLogId();
                }
			}
		};
		Runnable tt = new Runnable() {
			@Override
			public void run() {
				es.execute(et);
			}
		};
		// The cron4j id returned here is what load later passes to deschedule.
		return cron.schedule(cron_, tt);
	}

	/**
	 * One-shot run at the given date; the returned TimerTask can be cancelled before it fires, and
	 * there is no overlap guard.
	 */
	public TimerTask schedule(final String name, final Runnable task, Date date) {
		log.info("安排定时任务：" + name + ": " + DateUtils.format(date, "yyyy-MM-dd HH:mm:ss") + ": " + task.getClass().getName());
		Gray.inject(task);

		final Runnable et = new Runnable() {
			@Override
			public void run() {
				try {
					Gray.allocLogId();
					if(StringUtils.isEmpty(ThreadContext.get(UUID)))
						ThreadContext.put(UUID, RandomUtils.getUUIDByTimeMillis());
					log.info("开始执行定时任务: {}", name);
					task.run();
				}
				catch(Exception e) {
					log.error("定时任务: {}，执行异常：", name, e);
				}
				finally {
					log.info("结束执行定时任务: {}", name);
                    Gray.releaseLogId();
                }
			}
		};
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				es.execute(et);
			}
		};
		timer.schedule(tt, date);
		return tt;
	}

	public void schedule(String name, Runnable task, long delay) {
		schedule(name, task, delay, TimeUnit.MILLISECONDS);
	}

	public void schedule(final String name, final Runnable task, long delay, TimeUnit unit) {
		log.info("安排延时任务：" + name + ": " + delay + " " + unit + ": " + task.getClass().getName());
		Gray.inject(task);
		final Runnable et = new Runnable() {
			@Override
			public void run() {
				try {
					Gray.allocLogId();
					if(StringUtils.isEmpty(ThreadContext.get(UUID)))
						ThreadContext.put(UUID, RandomUtils.getUUIDByTimeMillis());
					log.info("开始执行延时任务: {}", name);
					task.run();
				}
				catch(Exception e) {
					log.error("延时任务: {}，执行异常：", name, e);
				}
				finally {
					log.info("结束执行延时任务: {}", name);
                    Gray.releaseLogId();
                }
			}
		};
		// A null unit means milliseconds, so schedule(name, task) runs as soon as a pool thread is
		// free.
		es.schedule(et, delay, unit == null ? TimeUnit.MILLISECONDS : unit);
	}

	public void schedule(String name, Runnable task) {
		schedule(name, task, 0, null);
	}

	/**
	 * Exact, case-sensitive match; a null server id never matches.
	 */
	private boolean contains(String[] ss, String s) {
		for(String server : ss) {
			if(server.equals(s))
				return true;
		}
		return false;
	}

}
