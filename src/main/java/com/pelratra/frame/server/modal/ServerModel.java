/*
 * Row object for one server: host name and node number, plus the create and update times it
 * inherits. Its accessors are final, so subclasses cannot override them.
 */
package com.pelratra.frame.server.modal;

import com.pelratra.frame.dto.BaseDTO;

/**
 * t_server表记录：服务器主机名及结点号
 */
public class ServerModel extends BaseDTO {

	private static final long serialVersionUID = 1L;

	/** 服务器主机名 */
	private String hostName;
	/** 服务器结点号 */
	private int serverNo;

	public final String getHostName() {
		return hostName;
	}

	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public final int getServerNo() {
		return serverNo;
	}

	public final void setServerNo(int serverNo) {
		this.serverNo = serverNo;
	}
}
