package com.pelratra.frame.dao;

/**
 * A result in [0, nodes) names a node, and a negative one the master.
 */
@FunctionalInterface
public interface DataSourceSelector {
	/**
	 * 根据string参与的key条件及数据总表项数，计算数据源编号
	 * 
	 * @param key
	 *            关键字段值
	 * @param nodes
	 *            数据总表项数
	 * @return 数据源编号
	 */
	public int select(String key, int nodes);
}
