/*
 * Base for factories that build TccTrans instances of one type from steps registered with addStep.
 */
package com.pelratra.frame.tcc;

import com.pelratra.frame.Gray;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.dao.DaoService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/**
 * 事务步骤创建器基类<br>
 */
public abstract class TccTransCreator<T extends TransBase> {
	@Resource
	protected DaoService ds;

	protected String type;

	protected List<TccStep<T>> steps = new ArrayList<TccStep<T>>();

	protected void addStep(TccStep<T> step) {
		// Injection happens once here, since this one instance serves every transaction create()
		// builds.
		Gray.inject(step);
		steps.add(step);
	}

	public TccTrans<T> create(String sn, T model) {
		if (model == null)
			return null;
		// A null model yields null; otherwise the DaoService sharding is stamped on it first.
		model.setTccSharding(ds.getSharding());
		TccTrans<T> tcc = new TccTrans<T>(type, sn, model);
		tcc.setSteps(steps);
		return tcc;
	}

	public abstract TccTrans<T> loadFromDb(String sn);

	public abstract TccTrans<T> loadFromRedis(String sn, String date);

	public String getType() {
		return type;
	}
}
