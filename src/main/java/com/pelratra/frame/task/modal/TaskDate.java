/*
 * Carries one row of `t_task_date`: a group's status for a date along with its task total and its
 * success and failure counts.
 */
package com.pelratra.frame.task.modal;

import com.pelratra.frame.dto.BaseDTO;

public class TaskDate extends BaseDTO {

	private static final long serialVersionUID = 1L;
	
	/** 日期 */
	private String		date;
	
	/** 任务组 */
	private String taskGroup;
	
	/** 状态 */
	private TaskStatusEnum	status;
	
	/** 任务总数 */
	private int			taskCnt;
	
	/** 成功数量 */
	private int			successCnt;
	
	/** 失败数量 */
	private int			failedCnt;

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}
	
	public final String getTaskGroup() {
		return taskGroup;
	}

	public final void setTaskGroup(String taskGroup) {
		this.taskGroup = taskGroup;
	}

	public final TaskStatusEnum getStatus() {
		return status;
	}

	public final void setStatus(TaskStatusEnum status) {
		this.status = status;
	}

	public final int getTaskCnt() {
		return taskCnt;
	}

	public final void setTaskCnt(int taskCnt) {
		this.taskCnt = taskCnt;
	}

	/**
	 * `successCnt` and `failedCnt` are raised in the database by `BatchTaskDao.updateTaskDateCnt`,
	 * so the values here are only as current as the last load.
	 */
	public final int getSuccessCnt() {
		return successCnt;
	}

	public final void setSuccessCnt(int successCnt) {
		this.successCnt = successCnt;
	}

	public final int getFailedCnt() {
		return failedCnt;
	}

	public final void setFailedCnt(int failedCnt) {
		this.failedCnt = failedCnt;
	}
}
