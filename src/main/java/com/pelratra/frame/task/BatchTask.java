/*
 * Runs one stored task on a worker thread and reports back to its scheduler. It checks that the
 * scheduler is still running and not paused, loads the action class named in the task, injects it,
 * fills it from the task record and JSON params, runs it and saves its output bean. In finally it
 * copies the action's result and message onto the shared Task, applies any stop, pause or delay
 * request through BatchTaskService, writes the status and date count, and then calls
 * onTaskFinished unless such a request was made.
 */
package com.pelratra.frame.task;

import com.pelratra.frame.Gray;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.dao.Trans;
import com.pelratra.frame.task.dao.BatchTaskDao;
import com.pelratra.frame.task.modal.AbstractBatchTaskParams;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskStatusEnum;
import com.pelratra.gray.api.exception.SystemException;
import com.pelratra.gray.api.util.JsonUtils;

import java.text.ParseException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BatchTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(BatchTask.class);

	@Resource
	private DaoService ds;

	@Resource
	private BatchTaskService bts;

	@Resource
	private BatchTaskDao dao;

	private AbstractBatchTaskScheduler controller;

	private Task task;

	public BatchTask(AbstractBatchTaskScheduler controller, Task task) {
		this.controller = controller;
		this.task = task;
	}

	@Override
	public void run() {

		// Returning here, before the try, skips onTaskFinished, so a stopped or paused scheduler
		// is not re-triggered. The task, already saved as RUNNING, goes back to PENDING so that it
		// is listed again when the scheduler resumes or restarts.
		if (!execution()) {
			task.setStatus(TaskStatusEnum.PENDING);
			try (AutoCloseable ds0 = ds.selectDefaultDataSource()) {
				dao.updateTaskStatus(task);
			} catch (Exception ex) {
				log.error("访问数据库错误：{}", task.getTaskId(), ex);
			}
			return;
		}

		BatchTaskAction<AbstractBatchTaskParams> exec = null;
		String msg = "执行成功";
		try {

			log.debug("初始化任务实例：{}", task.getTaskId());
			// 初始化一般参数对象
			Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(task.getClazz());
			// A class that cannot be found or instantiated throws here, which leaves exec null, so
			// control() marks the task FAILED.
			Object o = clazz.newInstance();
			if (!(o instanceof BatchTaskAction)) {
				throw new Exception("批量任务必须派生自: " + BatchTaskAction.class);
			}

			exec = (BatchTaskAction) o;
			Gray.inject(exec);

			exec.setId(task.getTaskId());
			exec.setDate(task.getDate());
			exec.setGroup(task.getTaskGroup());
			exec.setParam(task.getParam());
			// Seeds the action with the task's current status, so if run() never calls result() or
			// control(), the switch in control() matches neither case and the stored status stays
			// as it was.
			exec.status = task.getStatus();

			// 初始化输出参数对象
			AbstractBatchTaskParams bean = null;
			if (task.getParams() != null) {
				// When the task has no stored params, the bean stays null, and no output is saved
				// below unless run() sets one.
				bean = JsonUtils.jsonToObject(exec.getBeanClass(), task.getParams());
			}
			log.debug("初始化任务运行一般参数");

			exec.setBean(bean);

			// The scheduler may have been stopped or paused while the action was loaded. This
			// return still passes through finally, so the status, back to PENDING, is saved.
			if (execution()) {
				exec.run();
			} else {
				task.setStatus(TaskStatusEnum.PENDING);
				return;
			}

			// 保存输出参数
			if (exec.getBean() != null) {
				String json = JsonUtils.objectToJson(exec.getBean());
				try(AutoCloseable ds0 = ds.selectDefaultDataSource()) {
					int i = dao.updateTaskParams(json, task.getDate(), task.getTaskId());
					log.debug("更新依赖任务执行参数：{} 条", i);
				}
			}
			msg = exec.getMessage();
			if (msg == null || msg.isEmpty()) {
				msg = "执行成功";
			}
		} catch (Exception ex) {
			// The exception text becomes the task message. The status changes only if the action
			// set one before failing, or to FAILED when the action could not be loaded.
			msg = ex.getMessage();
			log.error("执行后台批量任务异常：{}", task.getTaskId(), ex);
		} finally {

			try(AutoCloseable ds0 = ds.selectDefaultDataSource()) {

				task.setMessage(msg);
				// def starts true so the scheduler is still re-triggered if control() throws; the
				// task status was already copied before the BatchTaskService call that could fail.
				boolean def = true;
				try {
					def = control(exec);
				} catch (SystemException ex0) {
					log.error("调度器控制处理出错：对应的调度器不存在或已停止运行", ex0);
				} catch (ParseException ex0) {
					log.error("调度器控制处理出错：指定的任务日期格式不符", ex0);
				}

				ds.doTrans(new Trans() {
					@Override
					public void run() throws Exception {
						dao.updateTaskStatus(task);
						dao.updateTaskDateCnt(task.getDate(), task.getTaskGroup(), task.getStatus());
					}
				});

				// 如果没有收到外部停止运行、暂停或推迟的命令，则主线程继续处理
				if (!def) {
					return;
				}

			} catch (Exception ex) {
				log.error("访问数据库错误：{}", task.getTaskId(), ex);
			}

			log.debug(">>>>>>>>>> 重新调用任务调度器");
			// Also reached after a database error in the block above, so the scheduler keeps
			// dispatching even when the status could not be saved.
			controller.onTaskFinished();
		}
	}

	private boolean execution() {

		if (!controller.isRunning() || controller.isPausing()) {
			log.warn("主调度器已停止运行[{}]或已暂停运行[{}]，取消执行本次任务：{}", controller.isRunning(), controller.isPausing(), task.getName());
			return false;
		}
		return true;
	}

	/**
	 * Copies only SUCCESS or FAILED from the action onto the task; any other action status leaves
	 * the task status unchanged. Returns true when the control code is none of STOP, PAUSE or
	 * DELAY, as with the default 0. An action that calls control(DELAY) without overriding delay()
	 * is postponed by 0.
	 */
	private boolean control(BatchTaskAction<AbstractBatchTaskParams> exec) throws ParseException, SystemException {

		// 任务类未能加载时没有实例，任务记为失败
		if (exec == null) {
			task.setStatus(TaskStatusEnum.FAILED);
			return true;
		}
		switch (exec.getStatus()) {
		case SUCCESS:
			task.setStatus(TaskStatusEnum.SUCCESS);
			break;
		case FAILED:
			task.setStatus(TaskStatusEnum.FAILED);
			break;
		}

		boolean def = false;
		int control = exec.control();
		switch (control) {
		case BatchTaskAction.STOP:
			bts.stop(task.getDate(), task.getTaskGroup());
			break;
		case BatchTaskAction.PAUSE:
			bts.suspend(task.getDate(), task.getTaskGroup(), true);
			break;
		case BatchTaskAction.DELAY:
			bts.postpone(task.getDate(), task.getTaskGroup(), exec.delay());
			break;
		default:
			def = true;
			break;
		}

		return def;
	}

	/**
	 * Runnable that hands a task id to the action's notify(int), whose base body is empty.
	 */
	private class AsyncNotify implements Runnable {
		private BatchTaskAction<AbstractBatchTaskParams> exec;
		private int taskId;

		public AsyncNotify(BatchTaskAction<AbstractBatchTaskParams> exec, int taskId) {
			this.exec = exec;
			this.taskId = taskId;
		}

		@Override
		public void run() {
			exec.notify(taskId);
		}
	}
}
