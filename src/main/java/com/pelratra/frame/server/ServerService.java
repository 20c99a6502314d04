/*
 * Holds this server's identity: server.id from options and a two-digit node number looked up for
 * that id through ServerDao. Both are set again on every initialize and reload.
 */
package com.pelratra.frame.server;

import com.pelratra.frame.Service;
import com.pelratra.frame.server.dao.ServerDao;
import com.pelratra.frame.server.modal.ServerModel;
import com.pelratra.gray.api.options.Options;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器主机服务
 * 
 */
public class ServerService extends Service {
	private static final Logger log = LoggerFactory.getLogger(ServerService.class);
	@Resource
	private ServerDao dao;
	// 服务器唯一标识
	private String serverId;
	// 服务器结点号
	private String serverNo;

	@Override
	public String getName() {
		return "服务器主机服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		load(options);
	}

	@Override
	public void reload(Options options) throws Exception {
		load(options);
	}

	/**
	 * 加载
	 */
	private void load(Options options) throws Exception {
		serverId = options.get("server.id");
		log.info("    服务器ID: " + serverId);
		// The server id is looked up as a host name in the server table.
		ServerModel model = dao.queryServerNo(serverId);
		// With no row the node number is "00". Otherwise it is zero-padded to two digits, so 7
		// becomes "07" and 123 stays "123".
		if (model == null)
			serverNo = "00";
		else
			serverNo = String.format("%02d", model.getServerNo());
	}

	/**
	 * 获取服务器主机标识
	 * 
	 * @return
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * 获取服务器结点号
	 * 
	 * @return
	 */
	public String getServerNo() {
		return serverNo;
	}
}
