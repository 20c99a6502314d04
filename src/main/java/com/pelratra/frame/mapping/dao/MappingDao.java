/*
 * Reads and writes rows of the t_mapping table through the inherited xsql helper.
 * MappingService.load rebuilds its lookup table from listAllMapping. The two update methods change
 * a row's target or its state by id.
 */
package com.pelratra.frame.mapping.dao;

import com.pelratra.frame.dao.BaseDao;
import com.pelratra.frame.mapping.modal.Mapping;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;

import java.util.List;

public class MappingDao extends BaseDao {

	private final String TABLE = "t_mapping";

	public void insertMapping(Mapping model) throws Exception {
		this.xsql.helper().insert(model, TABLE, null,
				"id, create_time, update_time");
	}
	
	public List<? extends Mapping> listAllMapping() throws Exception {
		return this.xsql.helper().list(Mapping.class, TABLE, null, null, null, 10000, null);
	}

	public int updateValue(long id, String clazz, String value) throws Exception {
		return this.xsql.helper().update(TABLE, "clazz=$s{clazz}, value=$s{value}", "id=$l{id}", clazz, value, id);
	}
	
	public int updateActive(long id, ActiveStateEnum active) throws Exception {
		return this.xsql.helper().update(TABLE, "active=$s{active}", "id=$l{id}", active, id);
	}

}
