package com.pelratra.frame.task.modal;

import com.pelratra.frame.dto.BaseDTO;

/**
 * A t_task_dependent row: the task taskId runs after the task dependentId succeeds.
 */
public class TaskDependent extends BaseDTO {

	private static final long serialVersionUID = 1L;

	/** 任务ID */
	private long	taskId;

	/** 依赖的任务ID */
	private long	dependentId;

	public final long getTaskId() {
		return taskId;
	}

	public final void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public final long getDependentId() {
		return dependentId;
	}

	public final void setDependentId(long dependentId) {
		this.dependentId = dependentId;
	}
}
