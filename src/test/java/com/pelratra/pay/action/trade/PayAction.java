/*
 * Test actions for the trade flow: BaseAction sends checking to the injected protocol service's
 * preCheck, and PayAction picks what insertTxn and execute return from the request's mode field.
 * Each step stamps its own txnNo, and the static counter n records calls to getTransClass.
 */
package com.pelratra.pay.action.trade;

import static com.pelratra.frame.action.modal.InsertStatusEnum.*;

import com.pelratra.frame.action.ActionExecutor;
import com.pelratra.frame.action.modal.InsertStatusEnum;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.fields.MessageProcotolService;
import com.pelratra.gray.api.enumi.enums.StatusEnum;

import javax.annotation.Resource;

abstract class BaseAction extends ActionExecutor {
	@Resource
	MessageProcotolService mps;

	public void checking(TransBase m) throws Exception {
		mps.preCheck(m);
	}
}

/** 测试交易：mode 为 R 时重复入库，F 开头时入库失败（FX 先设应答码），E 时执行异常，S 以外的其他值为执行后的状态 */
public class PayAction extends BaseAction {
	/**
	 * Shared across instances; TradeTest reads it right after Gray.init and expects it above zero.
	 */
	static int n;

	public static class PayTrans extends TransBase {
		public String acct, mode, memo;
	}

	public Class<? extends TransBase> getTransClass() {
		n++;
		return PayTrans.class;
	}

	public InsertStatusEnum insertTxn(TransBase m) {
		String s = ((PayTrans) m).mode;
		m.setTxnNo("ins");
		if ("FX".equals(s))
			m.setRetCode("X1");
		// Example: "R" gives REPEAT, "F" and "FX" give FAIL, and null or any other mode gives
		// SUCCESS. The null check comes before startsWith.
		return "R".equals(s) ? REPEAT : s != null && s.startsWith("F") ? FAIL : SUCCESS;
	}

	public void execute(TransBase m) {
		String s = ((PayTrans) m).mode;
		m.setTxnNo("insx");
		if ("E".equals(s))
			throw new IllegalStateException("E");
		// A mode naming no StatusEnum constant makes valueOf throw IllegalArgumentException.
		m.setStatus("S".equals(s) ? StatusEnum.SUCCESS : StatusEnum.valueOf(s));
	}
}
