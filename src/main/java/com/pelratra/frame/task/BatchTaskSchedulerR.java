/*
 * Scheduler variant that resets only unsuccessful task statuses for its date and group.
 */
package com.pelratra.frame.task;

class BatchTaskSchedulerR extends AbstractBatchTaskScheduler {

	public BatchTaskSchedulerR(String date, String group) {
		super(date, group);
	}

	@Override
	protected void resetTaskStatus() throws Exception {
		dao.resetUnsuccessfulTaskStatus(date, group);
	}
}
