package com.pelratra.frame.send;

import java.util.regex.Pattern;

/**
 * 代理（前置机）信息
 */
public class ProxyParam {
	/** HTTP代理URL */
	public static final Pattern HTTP_PATTERN = Pattern.compile("^https?://[^/:]+(:\\d+)?(/.*)?$");
	/** TCP代理URL：1 主机，2 端口 */
	public static final Pattern TCP_PATTERN = Pattern.compile("^tcp://([^/:]+):(\\d+)/?$");

	/** 代理URL */
	private String url;
	/** 主机 */
	private String host;
	/** 端口 */
	private int port;
	/** 是否可用 */
	private volatile boolean alive = true;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isAlive() {
		return alive;
	}

	/**
	 * The flag starts true and is volatile, so a change made on one thread is seen by isAlive
	 * callers on other threads.
	 */
	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
