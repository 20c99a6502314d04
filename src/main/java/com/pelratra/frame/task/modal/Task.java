/*
 * Mutable bean for one task. It serves both as a configuration row and as a task instance for one
 * date. BatchTaskService.start copies each configuration Task into a dated instance by setting its
 * date and a PENDING status before storing it. Accessors are final; taskId and count are
 * primitives, so unset values read 0, while the other fields read null.
 */
package com.pelratra.frame.task.modal;

import com.pelratra.frame.dto.BaseDTO;

/**
 * A t_task_conf row, or a t_task row of one date joined with its configuration.
 */
public class Task extends BaseDTO {

	/**
	 * Kept fixed so that serialized forms stay readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/** 任务ID */
	private long	taskId;

	/** 任务组 */
	private String	taskGroup;

	/** 任务名称 */
	private String	name;

	/** 任务实现类 */
	private String	clazz;

	/** 自定义参数 */
	private String	param;

	/** 开始时间 HHmmss */
	private String	startTime;

	/** 任务日期 yyyyMMdd */
	private String	date;

	/** 状态 */
	private TaskStatusEnum	status;

	/** 执行结果信息 */
	private String	message;

	/** 依赖任务的输出参数 */
	private String	params;

	/** 统计数量 */
	private int	count;

	public final long getTaskId() {
		return taskId;
	}

	public final void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public final String getTaskGroup() {
		return taskGroup;
	}

	public final void setTaskGroup(String taskGroup) {
		this.taskGroup = taskGroup;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Holds the implementation class name as text; nothing in this class loads or checks it.
	 */
	public final String getClazz() {
		return clazz;
	}

	public final void setClazz(String clazz) {
		this.clazz = clazz;
	}

	/**
	 * param is the task's own configured argument. params, further down, holds outputs passed on
	 * from tasks it depends on.
	 */
	public final String getParam() {
		return param;
	}

	public final void setParam(String param) {
		this.param = param;
	}

	public final String getStartTime() {
		return startTime;
	}

	public final void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final TaskStatusEnum getStatus() {
		return status;
	}

	/**
	 * start sets PENDING on every newly registered instance.
	 */
	public final void setStatus(TaskStatusEnum status) {
		this.status = status;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getParams() {
		return params;
	}

	public final void setParams(String params) {
		this.params = params;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}
}
