package com.pelratra.frame.xsql;

import java.util.List;

import javax.sql.DataSource;

/**
 * SQL执行接口。SQL中的参数写作$s{name}等；单个Bean或Map参数按名称绑定，其余按位置绑定。
 */
public interface Xsql {

	/**
	 * 单表操作的辅助对象
	 */
	XsqlHelper helper();

	/**
	 * 查询，每行转为一个clazz对象
	 */
	<T> List<T> list(Class<T> clazz, String sql, Object... params) throws Exception;

	/**
	 * 查询第一行，没有则返回null
	 */
	<T> T query(Class<T> clazz, String sql, Object... params) throws Exception;

	/**
	 * 执行更新，返回影响的行数
	 */
	int update(String sql, Object... params) throws Exception;

	/**
	 * 对list的每个元素执行一次（按名称绑定），返回影响的总行数
	 */
	int updateBatch(String sql, List<?> list) throws Exception;

	/**
	 * 在当前线程、当前数据源上开始事务
	 */
	void begin() throws Exception;

	/**
	 * 提交当前线程的事务
	 */
	void commit() throws Exception;

	/**
	 * 结束当前线程的事务：回滚未提交的操作并释放连接
	 */
	void end();

	/**
	 * 为当前线程选择数据源，关闭返回的对象时恢复之前的选择
	 */
	AutoCloseable selectDataSource(DataSource ds, int index);

	/**
	 * 当前线程所选数据源的索引，-1为主数据源（未选择时也为-1）
	 */
	int getDataSourceIndex();
}
