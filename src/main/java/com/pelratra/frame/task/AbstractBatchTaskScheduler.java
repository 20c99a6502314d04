/*
 * Schedules one day's batch tasks, optionally for a single group, on a single thread. run() waits
 * for that day to begin and resets unfinished tasks. It then loops: it lists ready tasks, marks
 * each due task RUNNING and passes it to BatchTaskService, then waits until the next start time, a
 * task finishing, or at most about five minutes. pause(), stop() and onTaskFinished() steer the
 * loop through volatile flags and notify on this object. Every exit submits a job that calls
 * bts.destroy.
 */
package com.pelratra.frame.task;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.task.dao.BatchTaskDao;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskStatusEnum;
import com.pelratra.gray.api.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口批量执行抽象任务线程，根据数据库中任务注册的内容实例化后台运行的任务线程实例的调度器
 * 
 */
public abstract class AbstractBatchTaskScheduler implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(AbstractBatchTaskScheduler.class);
	/** 调度器运行次数 */
	protected int i;
	/**
	 * The schedule day as yyyyMMdd text. It is parsed with that pattern and compared as a string
	 * with the current date.
	 */
	protected String date;
	/**
	 * May be null. It is passed unchanged to each DAO call and to destroy.
	 */
	protected String group;
	/** 任务调度器任务线程是否执行完毕 */
	protected volatile boolean stop = false;
	/** 任务调度器任务线程是否暂停 */
	protected volatile boolean pause = false;
	/** 暂停时长 */
	protected long delay;
	@Resource
	protected BatchTaskService bts;
	@Resource
	protected DaoService ds;
	@Resource
	protected BatchTaskDao dao;

	public AbstractBatchTaskScheduler(String date) {
		this(date, null);
	}

	public AbstractBatchTaskScheduler(String date, String group) {
		this.date = date;
		this.group = group;
		this.i = 1;
	}

	/**
	 * 调度器是否运行
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return !stop;
	}

	/**
	 * 调度器是否暂停中
	 * 
	 * @return
	 */
	public boolean isPausing() {
		return pause;
	}

	/**
	 * 重置任务状态
	 * 
	 * @throws Exception
	 */
	protected void resetTaskStatus() throws Exception {
		dao.resetUnfinishedTaskStatus(date, group);
	}

	@Override
	public void run() {
		try {
			// Computes the scheduled day's midnight in milliseconds, used only to sleep until it
			// when date is later than today.
			Calendar c = Calendar.getInstance();
			c.setTime(DateUtils.parse(date, "yyyyMMdd"));
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long ts = c.getTimeInMillis();
			int to = date.compareTo(DateUtils.getNowDate());
			if (to > 0) {
				long delay = ts - System.currentTimeMillis();
				if (delay > 0) {
					log.warn("任务日期不是当前日期，等待运行当前调度器：{}-{}: {} ms", date, group, delay);
					Thread.sleep(delay);
				}
			}
			// stop() cannot wake that sleep, but once the sleep ends the reset and the loop are
			// skipped.
			if (!stop) {
				try (AutoCloseable ach = ds.selectDefaultDataSource()) {
					log.debug("重置任务状态为 PENDING");
					resetTaskStatus();
				}
			}
			while (!stop) {
				if (pause) {
					synchronized (this) {
						// This delay is the field set by pause(), not the loop-local one declared
						// below. A delay of 0 waits until notified by pause(false) or stop(). Both
						// are checked under the lock, so a notify sent before wait is not lost.
						if (pause && !stop)
							wait(delay);
					}
					// 暂停结束，恢复运行并清除暂停时长
					pause = false;
					delay = 0;
					continue;
				}
				// Once the current date sorts after date, that day is over.
				if (date.compareTo(DateUtils.getNowDate()) < 0) {
					log.warn("任务日期已结束，停止运行当前调度器：{}-{}", date, group);
					break;
				}
				log.info("======================================================================{}", i);
				log.debug("开始第 [{}] 次运行任务调度器:{}-{}", i, date, group);
				List<Task> tasks;
				try (AutoCloseable ach = ds.selectDefaultDataSource()) {
					if (dao.isAllTaskSuccess(date, group)) {
						log.debug("当日任务已全部执行成功，结束任务调度:{}-{}", date, group);
						break;
					}
					log.debug("查询已就绪任务实例");
					tasks = dao.listReadyTasks(date, this.group);
				}
				if (tasks == null) {
					tasks = new ArrayList<>();
				}
				log.debug("查得已就绪任务数量：{} 例", tasks.size());
				// 最大暂停时长,5分钟
				long delay = 1000 * 60 * 5L;
				// Tasks starting later are removed and only shorten the wait. One due in 90 s
				// makes delay 90000 ms and the wait 90010 ms. With no later task the wait stays
				// five minutes.
				if (!tasks.isEmpty()) {
					Date now = new Date();
					Iterator<Task> it = tasks.iterator();
					while (it.hasNext()) {
						// 计算下次任务启动的时间间隔
						Task task = it.next();
						// startTime is appended to date, so it must be six HHmmss digits for the
						// parse to succeed.
						Date time = DateUtils.parse(date + task.getStartTime(), "yyyyMMddHHmmss");
						if (time.after(now)) {
							long d = time.getTime() - now.getTime();
							if (d < delay) {
								delay = d;
							}
							it.remove();
						}
					}
				}
				log.debug("本次可执行任务数量：{} 例", tasks.size());
				try (AutoCloseable ach = ds.selectDefaultDataSource()) {
					for (Task task : tasks) {
						log.trace("调度安排执行任务：{}-{}", date, task.getTaskId());
						// Each task is saved as RUNNING before the BatchTask built with this
						// scheduler is injected and submitted.
						task.setStatus(TaskStatusEnum.RUNNING);
						task.setMessage("正在执行中");
						dao.updateTaskStatus(task);
						BatchTask bt = new BatchTask(this, task);
						Gray.inject(bt);
						bts.execute(bt);
					}
				}
				if (stop) {
					break;
				}
				log.debug(">>>>>>>>>> 调度器进入等待状态：{} ms", delay + 10);
				synchronized (this) {
					// 额外加的延迟时间，避免快速循环的出现
					if (!stop && !pause)
						wait(delay + 10);
				}
				// Counts rounds that reached dispatch. Pause iterations do not add to it.
				i++;
			}
		} catch (Exception e) {
			log.error("调度后台跑批任务错误：{}-{}", date, i, e);
		}
		// Set on every exit, whether break or exception, so isRunning reports false before cleanup
		// is submitted.
		stop = true;
		// 清理任务调度器的调度信息
		bts.execute(new DestroyScheduler(date, group));
	}

	/**
	 * 调度器暂停
	 * 
	 * @param isPause
	 *            true:暂停调度器，false:继续调度器
	 * @param delay
	 *            暂停调度器的时长
	 */
	public void pause(boolean isPause, long delay) {
		// pause(false) clears pause under the lock and wakes the thread; run() then clears delay.
		// pause(true) while already paused is ignored, so the first delay stands.
		if (!isPause && this.pause) {
			synchronized (this) {
				this.pause = false;
				this.notify();
			}
		} else if (isPause && !this.pause) {
			// The notify cuts the round wait short, so the loop enters its pause branch at once.
			this.pause = true;
			this.delay = delay;
			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * 停止调度器
	 */
	public void stop() {
		// 修改调度线程运行状态为停止
		stop = true;
		// 清除当前线程中断标识
		Thread.interrupted();
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * 任务完成被调用
	 */
	protected void onTaskFinished() {
		// Skipped while paused, so a finishing task cannot end a timed pause early.
		if (pause)
			return;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * 调度结束后清理任务工作
	 * 
	 */
	private class DestroyScheduler implements Runnable {
		private String date;
		private String group;

		/**
		 * 析构任务调度线程实例
		 * 
		 * @param date
		 * @param group
		 */
		public DestroyScheduler(String date, String group) {
			this.date = date;
			this.group = group;
		}

		@Override
		public void run() {
			// Runs through bts.execute after run() finishes, using the same date and group.
			bts.destroy(date, group);
		}
	}
}
