/*
 * Scheduler for one date and group, adding nothing to its base class.
 */
package com.pelratra.frame.task;

class BatchTaskScheduler extends AbstractBatchTaskScheduler {

	public BatchTaskScheduler(String date, String group) {
		super(date, group);
	}

}
