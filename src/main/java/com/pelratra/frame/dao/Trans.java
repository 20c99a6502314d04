package com.pelratra.frame.dao;

/**
 * 事务题接口
 * <p>
 * 通过匿名类或lambda表达式高效实现
 * </p>
 */
public interface Trans {
	/**
	 * 执行事务逻辑
	 */
	public void run() throws Exception;
}
