/*
 * Holds the rewritten SQL with ? marks and its ordered parameters; setParameters binds each to the
 * statement in list order.
 */
package com.pelratra.frame.xsql.parameter;

import java.sql.PreparedStatement;
import java.util.List;

public class ParameterHandler {
	private String sql;
	private List<Parameter> vars;

	public ParameterHandler(String sql, List<Parameter> vars) {
		this.sql = sql;
		this.vars = vars;
	}
	
	public void setParameters(PreparedStatement ps, Object params) throws Exception {
		for (Parameter p : vars) {
			p.set(ps, params);
		}
	}
	
	public String getSql(){
		return this.sql;
	}
}
