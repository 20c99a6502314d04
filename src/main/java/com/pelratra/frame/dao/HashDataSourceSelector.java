/*
 * Maps a key to a node by its unsigned 32-bit hashCode modulo nodes.
 */
package com.pelratra.frame.dao;

public class HashDataSourceSelector implements DataSourceSelector {

	@Override
	public int select(String key, int nodes) {
		return (int) (((long) key.hashCode() & 0xFFFFFFFFL) % nodes);
	}

}
