/*
 * Base for batch actions that BatchTask loads by class name. The runner sets id, date, group,
 * param, status and bean before run(), then reads status, message, bean and the control code
 * afterwards. Subclasses report through result() or the control() overloads, which each end in
 * result() and fill status and message; the control() overloads also set the control code. STOP,
 * PAUSE or DELAY makes the scheduler stop, suspend or postpone the group, and DELAY takes its
 * amount from delay().
 */
package com.pelratra.frame.task;

import com.pelratra.frame.task.modal.AbstractBatchTaskParams;
import com.pelratra.frame.task.modal.TaskStatusEnum;

public abstract class BatchTaskAction<T extends AbstractBatchTaskParams> {

	/** 停止运行 */
	protected static final int STOP = -1;
	/** 暂停运行 */
	protected static final int PAUSE = -2;
	/** 推迟执行 */
	protected static final int DELAY = -3;

	protected String date;
	protected String group;
	protected String param;
	/**
	 * Preset by BatchTask from the stored task before run(), so it holds the task's prior status
	 * until the action reports one.
	 */
	protected TaskStatusEnum status;
	protected String message;
	protected long id;
	protected T bean;
	/**
	 * Starts at 0, which matches none of the three negative codes, so an action that never calls
	 * control() lets the scheduler continue.
	 */
	protected int control;

	public abstract void run() throws Exception;

	public abstract Class<T> getBeanClass() throws Exception;

	/**
	 * 主调度器根据执行结果返回的控制行为
	 */
	protected final int control() {
		return control;
	}

	/**
	 * 任务执行结果指导调度器如何控制，如控制让调度器推迟、停止运行等
	 * <p>
	 * <strong>注意：</strong>
	 * 如果使用此方法要在上层调用，因为结果状态将保存到任务日志中，并可作为相关任务的依赖参数。
	 * 
	 * @param control  控制行为
	 */
	protected final void control(int control) {
		// Passes the current status and message back in, so only the control code changes.
		control(control, status);
	}

	/**
	 * 任务执行结果指导调度器如何控制，如控制让调度器推迟、停止运行等
	 * <p>
	 * <strong>注意：</strong>
	 * 如果使用此方法要在上层调用，因为结果状态将保存到任务日志中，并可作为相关任务的依赖参数。
	 * 
	 * @param status  执行结果状态
	 */
	protected final void control(int control, TaskStatusEnum status) {
		control(control, status, message);
	}

	/**
	 * 任务执行结果指导调度器如何控制，如控制让调度器推迟、停止运行等
	 * <p>
	 * <strong>注意：</strong>
	 * 如果使用此方法要在上层调用，因为结果状态将保存到任务日志中，并可作为相关任务的依赖参数。
	 * 
	 * @param status  执行结果状态
	 *
	 * @param message  执行结果信息（如果以后执行成功以后可为 null）
	 */
	protected final void control(int control, TaskStatusEnum status, String message) {
		this.control = control;
		result(status, message);
	}

	/**
	 * 任务执行结果
	 * <p>
	 * <strong>注意：</strong>
	 * 如果使用此方法要在上层调用，因为结果状态将保存到任务日志中，并可作为相关任务的依赖参数。
	 * 
	 * @param status  执行结果状态
	 *
	 * @param message  执行结果信息（如果以后执行成功以后可为 null）
	 */
	protected final void result(TaskStatusEnum status, String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * 为了少写一个属性，就如果外部使用了：<code>control(DELAY)</code> 则必须实现此方法，否则内部无法实现延时
	 */
	protected long delay() {
		// Default 0: a DELAY without an override postpones by 0.
		return 0;
	}

	/**
	 * 任务执行完毕后通知实例对象
	 * 
	 * @param i  已完成的任务
	 */
	@Deprecated
	public void notify(int i) {
	}

	/**
	 * 调度器在调用这个实现类之前，首先调用这个方法设置执行参数
	 * 
	 * @param param  自定义参数
	 */
	public final void setParam(String param) {
		this.param = param;
	}

	public final void setGroup(String group) {
		this.group = group;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final TaskStatusEnum getStatus() {
		return status;
	}

	public final String getMessage() {
		return message;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final T getBean() {
		return bean;
	}

	public final void setBean(T bean) {
		this.bean = bean;
	}

	public boolean isSuccess() {
		if (this.status == TaskStatusEnum.SUCCESS) {
			return true;
		}
		return false;
	}

	public boolean isFailed() {
		if (this.status == TaskStatusEnum.FAILED) {
			return true;
		}
		return false;
	}
}
