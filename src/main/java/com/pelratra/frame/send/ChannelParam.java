package com.pelratra.frame.send;

import java.util.regex.Pattern;

/**
 * 后端通道信息
 */
public class ChannelParam {
	/** 后端URL：1 协议，2 主机，4 端口，5 路径 */
	public static final Pattern URL_PATTERN = Pattern.compile("^([a-z]+)://([^/:]+)(:(\\d+))?(/.*)?$");

	/** 后端URL */
	private String url;
	/** 主机 */
	private String host;
	/** 端口 */
	private int port;
	/** 经代理转发时使用的URL */
	private String rewritedUrl;
	/** 客户端名称 */
	private String name;
	/** 报文类型 */
	private String contentType;
	/** 字符集 */
	private String charset;
	/** 读取超时（毫秒） */
	private int timeout;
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

	public String getRewritedUrl() {
		return rewritedUrl;
	}

	public void setRewritedUrl(String rewritedUrl) {
		this.rewritedUrl = rewritedUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Milliseconds. A primitive int, so a channel never given a timeout reports 0.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * alive is volatile and starts true, so when one thread clears it, other threads calling
	 * isAlive see the change without locking.
	 */
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
