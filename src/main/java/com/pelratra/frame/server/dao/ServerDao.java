/*
 * Reads the t_server row whose host_name equals the given name, or null when there is none.
 */
package com.pelratra.frame.server.dao;

import com.pelratra.frame.dao.BaseDao;
import com.pelratra.frame.server.modal.ServerModel;

/**
 * 服务器主机数据操作类
 * 
 */
public class ServerDao extends BaseDao {
	/**
	 * 查询服务器主机的结点号
	 * @param hostName
	 * 			--服务器主机名
	 * @return
	 * 			--查询到的服务器模型，如果不存在则返回null
	 * @throws Exception
	 */
	public ServerModel queryServerNo(String hostName) throws Exception {
		ServerModel model = new ServerModel();
		model.setHostName(hostName);
		return xsql.helper().query(ServerModel.class, "t_server", null, null, "host_name=$s{host_name}", model);
	}
}
