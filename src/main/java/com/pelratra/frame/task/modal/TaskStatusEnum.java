package com.pelratra.frame.task.modal;

/**
 * Task states. The DAO queries filter t_task by SUCCESS, PENDING and RUNNING.
 */
public enum TaskStatusEnum {
	
	/**
	 * 成功
	 */
	SUCCESS,				
	
	/**
	 * 失败
	 */
	FAILED,					
	
	/**
	 * 等待
	 */
	PENDING,				
	
	/**
	 * 正在执行
	 */
	RUNNING,				
	
	/**
	 * 任务停止
	 */
	STOPPED,

	/**
	 * 任务暂停
	 */
	PAUSED,

	/**
	 * 任务延迟
	 */
	DELAYED,
	
	/**
	 * 任务结束
	 */
	FINISHED
}
