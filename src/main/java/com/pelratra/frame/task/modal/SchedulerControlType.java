package com.pelratra.frame.task.modal;

/**
 * Commands for the scheduler: stop, run, pause or delay execution.
 */
public enum SchedulerControlType {
	
	/**
	 * 停止运行
	 */
	STOP,					
	
	/**
	 * 运行
	 */
	EXEC,					
	
	/**
	 * 暂停
	 */
	PAUSE,					
	
	/**
	 * 延迟执行
	 */
	DELAY
}
