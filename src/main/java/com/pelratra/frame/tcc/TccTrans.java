/*
 * Drives one transaction through its ordered steps as a small state machine: run() repeats the
 * current State until it returns non-zero, then hands that value back as a delay or stop signal.
 * Trying advances through the steps and confirms them all at the end; a failure switches to
 * cancelling; recovering resumes steps and then passes control to trying or cancelling. All
 * progress is kept in the model (step index and step status), so step objects can be shared.
 */
package com.pelratra.frame.tcc;

import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.gray.api.enumi.enums.StatusEnum;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务TCC类<br>
 * 相当于Model类<br>
 * 
 * TCC状态定义<br>
 * 1、TccTrans.status定义<br>
 * 	渠道报文状态 switch case <br>
 * 2、TccStep.status定义<br>
 * 	每一步骤状态，从0开始到现步骤, 状态值取渠道报文状态 <br>
 * 
 */
public class TccTrans<T extends TransBase> {
	private static final Logger log = LoggerFactory.getLogger(TccTrans.class);

	@Resource
	private TccService ts;
	private String type;

	private String sn;
	private List<TccStep<T>> steps = new ArrayList<TccStep<T>>();
	private Runnable finally_;

	/**
	 * Becomes SUCCESS or FAIL only at the end of doTry or doCancel; after that run() returns STOP
	 * at once.
	 */
	private StatusEnum status = TccStep.PROCESSING;// 状态: 待执行 成功 失败 正在执行

	private T model;

	State state;

	public TccTrans(String type, String sn, T model) {
		this.type = type;
		this.sn = sn;
		this.model = model;
		// trying is already set here because field initializers run before the constructor body.
		state = trying;
	}

	/**
	 * Keeps the given list itself; TccTransCreator passes one list to every transaction it
	 * creates.
	 */
	public void setSteps(List<TccStep<T>> steps) {
		this.steps = steps;
	}

	/**
	 * Returns STOP (-1), RECOVERIED (-3, meaning call run() again in the new state), or a
	 * getNextQueryDelay value; 0 never escapes.
	 */
	public int run() {
		if (status == TccStep.SUCCESS || status == TccStep.FAIL)
			return TccStep.STOP;
		do {
			int delay = state.run();
			if (delay != 0)
				return delay;
		}
		while (true);
	}

	/* ------------------------- try ------------------------- */
	interface State {
		int run();
	}

	private int doTry() {
		if (model.getTccCurrent() >= steps.size()) {
			// doConfirm runs the finally callback before status becomes SUCCESS, so getStatus()
			// there still reports PROCESSING.
			doConfirm();
			status = TccStep.SUCCESS;
			log.info("事务执行完毕: {}: {}: {}", type, sn, StatusEnum.SUCCESS);
			return TccStep.STOP;
		}
		TccStep<T> step = steps.get(model.getTccCurrent());
		log.trace("执行{}.doTry()", step.getClass().getSimpleName());
		StatusEnum tss = step.getStepStatus(model);
		// Null counts as untried; PROCESSING or UNKWON means an outstanding try, so it is queried
		// instead of retried.
		if (tss == TccStep.PENDING || tss == null) {
			step.doTry(model);
		}
		else if (tss == TccStep.PROCESSING || tss == TccStep.UNKWON) {
			step.doQuery(model);
		}
		tss = step.getStepStatus(model);
		if (tss == TccStep.SUCCESS) {
			model.setTccCurrent(model.getTccCurrent() + 1);
			// The next step starts as PENDING so it gets doTry, and returning 0 moves on to it
			// immediately.
			model.setTccStepStatus(TccStep.PENDING);
			return 0;
		}
		if (tss == TccStep.FAIL) {
			state = cancelling;
			return 0;
		}
		return step.getNextQueryDelay(model, false);
	}

	private void doConfirm() {
		for (TccStep<T> step : steps) {
			log.trace("执行{}.doConfirm()", step.getClass().getSimpleName());
			step.doConfirm(model);
		}
		doFinally();
	}

	/* ------------------------- cancel ------------------------- */
	State cancelling = new State() {
		@Override
		public int run() {
			doCancel();
			return TccStep.STOP;
		}
	};

	private void doCancel() {
		// Cancels the failed step and every earlier one, last first; failing at index 2 cancels 2,
		// 1, 0 and leaves the index at -1.
		while (model.getTccCurrent() >= 0) {
			TccStep<T> step = steps.get(model.getTccCurrent());
			log.trace("执行{}.doCancel()", step.getClass().getSimpleName());
			step.doCancel(model);
			model.setTccCurrent(model.getTccCurrent() - 1);
		}
		status = TccStep.FAIL;
		log.info("事务执行完毕: {}: {}: {}", type, sn, StatusEnum.FAIL);
		doFinally();
	}

	/* ------------------------- recover ------------------------- */

	State recovering = new State() {
		@Override
		public int run() {
			return doRecovery();
		}
	};

	private int doRecovery() {
		if (model.getTccCurrent() >= steps.size()) {
			state = trying;
			log.trace("事务恢复完成，退出恢复模式");
			return TccStep.RECOVERIED;
		}

		TccStep<T> step = steps.get(model.getTccCurrent());
		log.trace("执行{}.doRecovery()", step.getClass().getSimpleName());
		StatusEnum tss = step.getStepStatus(model);
		log.trace("TccStep状态1：{}", tss);
		if (tss == null || tss == TccStep.RECOVERING)
			step.doRecovery(model);
		else if (tss == TccStep.UNKWON)
			step.doQuery(model);
		tss = step.getStepStatus(model);
		log.trace("TccStep状态2：{}", tss);
		if (tss == TccStep.SUCCESS) {
			model.setTccCurrent(model.getTccCurrent() + 1);
			// The next step enters as RECOVERING so the following pass calls its doRecovery.
			model.setTccStepStatus(TccStep.RECOVERING); //将步骤状态重新置为恢复中
			return 0;
		}
		else if (tss == TccStep.FAIL) {
			// RECOVERIED is returned first, so the cancellation runs on the caller's next run().
			state = cancelling;
			log.trace("恢复完成，退出恢复模式");
			return TccStep.RECOVERIED;
		}
		else if (tss == TccStep.PROCESSING || tss == TccStep.PENDING) {
			state = trying;
			log.trace("恢复完成，退出恢复模式");
			return TccStep.RECOVERIED;
		}
		else if (tss == TccStep.RECOVERING)
			// Recovery still in progress: wait before calling doRecovery again.
			return step.getNextQueryDelay(model, false);
		return step.getNextQueryDelay(model, false);
	}

	/* ------------------------- common ------------------------- */

	public boolean asyncNotify(Class<? extends TccStep<T>> stepClazz, StatusEnum status) {
		// Needs an exact class match, so a subclass is refused; the transaction only advances on
		// the next run().
		TccStep<T> step = steps.get(model.getTccCurrent());
		if (step.getClass() != stepClazz)
			return false;// 步骤错误
		model.setTccStepStatus(status);
		return true;
	}

	private void doFinally() {
		if (finally_ != null)
			finally_.run();
	}

	public TccStep<T> getCurrentStep() {
		return steps.get(model.getTccCurrent());
	}

	public void setFinally(Runnable finally_) {
		this.finally_ = finally_;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getSn() {
		return sn;
	}

	public T getModel() {
		return model;
	}

	public String getDate() {
		return model.getTxnDate();
	}

	public int getSharding() {
		return model.getTccSharding();
	}

	State trying = new State() {
		@Override
		public int run() {
			return doTry();
		}
	};

}
