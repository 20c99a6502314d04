/*
 * Keeps at most one running batch scheduler per date and task group, in a concurrent map keyed
 * date-group. start first validates the date and refuses a key that is already running. It then
 * checks task dependencies for a cycle on the default data source, registers the day's tasks once
 * inside a transaction, and builds either a normal or a rerun scheduler. That scheduler is
 * injected, recorded and run on the shared daemon pool. stop, suspend and postpone find the
 * scheduler by key and forward to it, while destroy only drops the map entry. initialize must run
 * before start or execute, because it creates the pool.
 */
package com.pelratra.frame.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.task.dao.BatchTaskDao;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskDate;
import com.pelratra.frame.task.modal.TaskStatusEnum;
import com.pelratra.gray.api.exception.SystemException;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台批量任务服务：按日期和任务组启动调度器，控制运行中的调度器，并在工作线程池中执行任务
 */
public class BatchTaskService extends Service {
	private static final Logger log = LoggerFactory.getLogger(BatchTaskService.class);

	/** 运行中的调度器，键为 日期-任务组 */
	private Map<String, AbstractBatchTaskScheduler> schedulers = new ConcurrentHashMap<>();
	private ExecutorService es;
	@Resource
	private DaoService ds;
	@Resource
	private BatchTaskDao dao;

	@Override
	public String getName() {
		return "批量任务服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		// A cached pool creates threads as needed and reuses idle ones. The daemon threads, named
		// batch-task-0, batch-task-1 and so on, do not keep the JVM alive.
		es = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("batch-task-%d").setDaemon(true).build());
	}

	/**
	 * Empty: a reload leaves the pool and the running schedulers untouched.
	 */
	@Override
	public void reload(Options options) throws Exception {
	}

	/**
	 * 启动日期和任务组的调度器；首次启动时登记当日的任务
	 * 
	 * @param rerun
	 *            true:重跑，未成功的任务重置为 PENDING
	 */
	public synchronized void start(final String date, final String group, boolean rerun) throws Exception {
		// Checked first, so a malformed date fails with ParseException before any key is built
		// from it.
		checkDate(date);
		String key = key(date, group);
		// start is synchronized, so this check and the put further down cannot interleave with
		// another start for the same key.
		if (schedulers.containsKey(key))
			throw new SystemException("调度器已在运行：" + key);
		// The try-with-resources restores the previous data source selection when the block exits,
		// including when the cycle check throws.
		try (AutoCloseable ac = ds.selectDefaultDataSource()) {
			BatchTaskChecker checker = new BatchTaskChecker();
			Gray.inject(checker);
			// A non-null result means a cycle was found. It throws before any task is registered
			// and before any scheduler exists.
			if (checker.checkCycle() != null)
				throw new SystemException("任务依赖存在环路，拒绝运行调度器：" + key);
			ds.doTrans(() -> {
				// An existing task date record means this date and group are already registered.
				// Returning here keeps a second start, for example a rerun, from adding duplicate
				// task rows.
				if (dao.getTaskDate(date, group) != null)
					return;
				log.info("登记当日任务：{}", key);
				List<Task> tasks = dao.listAllTaskConf(group);
				for (Task task : tasks) {
					task.setDate(date);
					task.setStatus(TaskStatusEnum.PENDING);
					// Each configuration row is reused as that day's task: its date is set and its
					// status is PENDING.
					dao.addTask(task);
				}
				TaskDate td = new TaskDate();
				td.setDate(date);
				td.setTaskGroup(group);
				td.setStatus(TaskStatusEnum.PENDING);
				// taskCnt is the number of tasks registered; for example, three configuration rows
				// give 3. An empty group still records a date with count 0.
				td.setTaskCnt(tasks.size());
				dao.addTaskDate(td);
				// Skipped when the group has no configured tasks, so addTaskGroup only receives a
				// non-empty list.
				if (!tasks.isEmpty())
					dao.addTaskGroup(tasks);
			});
		}
		// rerun selects BatchTaskSchedulerR; otherwise BatchTaskScheduler. Both are built for this
		// date and group.
		AbstractBatchTaskScheduler s = rerun ? new BatchTaskSchedulerR(date, group) : new BatchTaskScheduler(date, group);
		Gray.inject(s);
		// Recorded before it is submitted, so stop, suspend and postpone can find it as soon as it
		// starts running.
		schedulers.put(key, s);
		log.info("启动任务调度器：{}，重跑：{}", key, rerun);
		es.execute(s);
	}

	/**
	 * 在工作线程池中执行
	 */
	public void execute(Runnable r) {
		// Shares the pool with the schedulers. If initialize has not run, es is still null and
		// this throws NullPointerException.
		es.execute(r);
	}

	/**
	 * 停止调度器
	 */
	public void stop(String date, String group) throws ParseException, SystemException {
		get(date, group).stop();
	}

	/**
	 * 暂停或继续调度器
	 * 
	 * @param pause
	 *            true:暂停，false:继续
	 */
	public void suspend(String date, String group, boolean pause) throws ParseException, SystemException {
		get(date, group).pause(pause, 0);
	}

	/**
	 * 推迟调度器 delay 毫秒
	 */
	public void postpone(String date, String group, long delay) throws ParseException, SystemException {
		get(date, group).pause(true, delay);
	}

	/**
	 * 清除调度器的调度信息
	 */
	public void destroy(String date, String group) {
		// Removes only the map entry and does not stop a scheduler that is still running. After
		// this, start accepts the same key again.
		schedulers.remove(key(date, group));
		log.info("清除任务调度器：{}-{}", date, group);
	}

	/**
	 * Validates the date the same way start does, then throws SystemException when nothing is
	 * registered under the key.
	 */
	private AbstractBatchTaskScheduler get(String date, String group) throws ParseException, SystemException {
		checkDate(date);
		AbstractBatchTaskScheduler s = schedulers.get(key(date, group));
		if (s == null)
			throw new SystemException("调度器不存在：" + key(date, group));
		return s;
	}

	private static void checkDate(String date) throws ParseException {
		// The final false argument is passed to DateUtils.formatChecking as given; the yyyyMMdd
		// layout is required here.
		if (!DateUtils.formatChecking(date, "yyyyMMdd", false))
			throw new ParseException("任务日期格式不是 yyyyMMdd：" + date, 0);
	}

	private static String key(String date, String group) {
		// start, get and destroy all build keys here, so their map lookups agree on the form
		// date-group.
		return date + "-" + group;
	}
}
