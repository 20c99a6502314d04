package com.pelratra.frame.sequence.dao;

import com.pelratra.frame.dao.BaseDao;
import com.pelratra.frame.sequence.modal.SequenceModel;

import java.util.Date;

/**
 * 序列生成器数据操作类
 * 
 */
public class SequenceDao extends BaseDao {
	/**
	 * The rows of this table are keyed by the name column, which every statement below matches on.
	 */
	private static final String TABLE = "t_sequence";

	/**
	 * 查询序列的当前值
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public long getCurrentValueForUpdate(String name) throws Exception {
		SequenceModel model = new SequenceModel();
		model.setName(name);
		// The "for update" row lock lasts only as long as the caller's transaction, so the read
		// and the following update must share one transaction.
		model = xsql.helper().query(SequenceModel.class, TABLE, null, null,
				"name = $s{name} for update", model);
		// A missing sequence reads as 0, and its row is created at 0 so that the following update
		// on that name takes effect.
		if (model == null) {
			xsql.update("insert into " + TABLE + " (name, value) values ($s{name}, 0)", name);
			return 0L;
		}
		return model.getValue();
	}

	/**
	 * 在当前值基础上增长
	 * 
	 * @param name
	 * @param value
	 * @throws Exception
	 */
	public void addValue(String name, long value) throws Exception {
		SequenceModel model = new SequenceModel();
		model.setName(name);
		model.setValue(value);
		model.setUpdateTime(new Date());
		// The increment is applied to the stored value in SQL, not to a value read earlier.
		String sql = "update " + TABLE
				+ " set value = value + $l{value}, update_time = $p{update_time} where name = $s{name}";
		xsql.update(sql, model);
	}

	/**
	 * 重置当前值
	 * 
	 * @param name
	 * @param value
	 * @throws Exception
	 */
	public void resetValue(String name, long value) throws Exception {
		SequenceModel model = new SequenceModel();
		model.setName(name);
		model.setValue(value);
		model.setUpdateTime(new Date());
		String sql = "update " + TABLE
				+ " set value = $l{value}, update_time = $p{update_time} where name = $s{name}";
		xsql.update(sql, model);
	}
}
