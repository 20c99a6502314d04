/*
 * Sends a request to one of up to ten configured backend channels, failing over between channels
 * and between proxies. call has the Packer build the request bytes. call0 then walks the channels
 * round-robin, and for each live channel walks the proxies that ClientService hands out; the
 * Sender's result decides what happens next. Failures are signalled by three distinct empty arrays
 * compared by identity. A proxy failure starts a proxy probe, and a channel failure starts a
 * channel probe and moves on. initialize must run before call, since it fills the channel list.
 */
package com.pelratra.frame.send;

import com.pelratra.gray.api.options.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 高可用客户端调用器<br>
 * 
 *
 * @param <I> 请求类型
 * @param <O> 响应类型
 */
public class HaClient<I, O> {
	private static final Logger log = LoggerFactory.getLogger(HaClient.class);

	/** 连接超时时间（毫秒数） */
	public static final int CONNECT_TIMEOUT = 3000;
	/**
	 * 读取超时时间（毫秒数），30秒
	 */
	public static final int READ_TIMEOUT = 30000;

	/** 代理不通 */
	public static final byte[] PROXY_FAIL = new byte[0];
	/** 后端连接超时或者不通 */
	public static final byte[] CONNECT_FAIL = new byte[0];
	/** 超时，未知后端情况 */
	public static final byte[] UNKNOWN = new byte[0];

	/** 服务 */
	private ClientService cs;

	/** 客户端名称 */
	private String name;

	/** 报文处理 */
	private Packer<I, O> packer;

	/** 后端列表 */
	protected List<ChannelParam> channels = new ArrayList<>();

	/** 当前可用通道 */
	protected AtomicInteger currentChannel = new AtomicInteger(0);

	/**
	 * 构造函数
	 * 
	 * @param cs 发送服务
	 * @param packer 报文处理对象
	 */
	public HaClient(ClientService cs, Packer<I, O> packer) {
		this.cs = cs;
		this.packer = packer;
	}

	/**
	 * 初始化
	 * 
	 * @param prefix 前缀
	 * @param options 配置
	 * @throws Exception 配置错误
	 */
	public void initialize(String prefix, Options options) throws Exception {
		// name has no default and is copied onto every channel, so all channels of this client log
		// under one name.
		name = options.get(prefix + ".name");
		String contentType = options
				.get(prefix + ".content_type", "text/plain");
		String charset =
				options.get(prefix + ".charset", "UTF-8");
		// The timeout is in milliseconds, and HttpSender uses it as the read timeout. Content
		// type, charset and timeout are shared by every channel of this client.
		int timeout =
				options.get(prefix + ".timeout", 60000);
		// Reads the keys prefix.url.0 to prefix.url.9. Absent or invalid URLs are skipped, so
		// channel order follows the key number.
		for (int i = 0; i < 10; ++i) {
			String url = options.get(prefix + ".url." + i, null);
			if (url == null) {
				continue;
			}
			// 加载通道信息
			ChannelParam channel = loadChannelParam(url, options);
			if (channel != null) {
				channel.setName(name);
				channel.setContentType(contentType);
				channel.setCharset(charset);
				channel.setTimeout(timeout);
				channels.add(channel);
			}
		}
	}

	/**
	 * 加载通道信息
	 * 
	 * @param url 通道url
	 * @param options 配置
	 * @return 通道信息，url非法时为null
	 */
	protected ChannelParam loadChannelParam(String url, Options options) {
		Matcher m = ChannelParam.URL_PATTERN.matcher(url);
		if (!m.matches()) {
			log.error("非法的后端URL: {}", url);
			return null;
		}
		String scheme = m.group(1);
		String host = m.group(2);
		String sPort = m.group(4);
		String uri = m.group(5);
		int port;

		// Only http and https get a default port, 80 and 443. Any other scheme without an explicit
		// port makes the URL rejected.
		if (sPort == null) {
			switch (scheme) {
				case "http":
					port = 80;
					break;
				case "https":
					port = 443;
					break;
				default:
					log.error("URL中请指定端口: {}", url);
					return null;
			}
		} else {
			port = Integer.parseInt(sPort);
		}

		ChannelParam channel = new ChannelParam();
		channel.setUrl(url);
		channel.setHost(host);
		channel.setPort(port);

		// The rewritten path encodes scheme, host and port for use after a proxy URL. Scheme http,
		// host h, port 8080 and uri /a give /http/h/8080/a.
		String rewritedUrl = String.format("/%s/%s/%d", scheme, host, port);
		if (uri != null)
			rewritedUrl += uri;
		channel.setRewritedUrl(rewritedUrl);
		return channel;
	}

	/**
	 * 按顺序获取下一个通道<br>
	 * 
	 * @return 通道，没有通道时为null
	 */
	private ChannelParam getChannelParam() {
		if (channels.isEmpty())
			// 没有一个可用后端吧
			return null;

		// 按照轮询的方式选择通道，计数越过int上限后仍取非负下标
		int c = Math.floorMod(currentChannel.getAndIncrement(), channels.size());
		return channels.get(c);
	}

	public Response<O> call(I request) {
		SendContext sc = new SendContext();
		byte[] bytes = call0(request, sc);
		Response<O> response = new Response<>();
		// Proxy and channel failures both reach the caller as CONNECT_FAIL. Only real reply bytes
		// are parsed, against the last channel call0 used.
		if (bytes == PROXY_FAIL || bytes == CONNECT_FAIL) {
			// 后端或前置机不通
			response.setBytes(CONNECT_FAIL);
		} else if (bytes == UNKNOWN) {
			// 情况未知
			response.setBytes(UNKNOWN);
		} else {
			response.setBytes(bytes);
			// 正常返回，直接解析
			packer.parse(response, bytes, sc.channel);
		}
		return response;
	}

	/**
	 * 依次尝试各个通道及代理发送请求
	 * 
	 * @param request 请求
	 * @param sc 发送上下文，记录最后使用的通道和代理
	 * @return 应答报文或失败标记
	 */
	private byte[] call0(I request, SendContext sc) {
		int channelSize = channels.size();
		// The previous packet is passed back into pack so a packer can reuse the bytes it built
		// for the previous channel.
		byte[] packet = null;
		for (int i = 0; i < channelSize; ++i) {
			// 尝试每个后端
			// 获取可用后端通道
			sc.channel = getChannelParam();
			// Channels under recovery are skipped without sending. Each pass still advances the
			// shared rotation, so one call visits channelSize positions starting where the last
			// call stopped.
			if (!sc.channel.isAlive())
				continue;

			log.trace("尝试使用通道发送数据: {}", sc.channel.getUrl());
			// 构建请求报文！
			packet = packer.pack(request, packet, sc.channel);

			// When the scheme has no proxies, proxySize is 0 and the j != 0 guard still allows one
			// direct try with a null proxy.
			int proxySize = cs.getProxySize(sc.channel.getUrl());
			for (int j = 0;; ++j) {
				// Running out of proxies returns CONNECT_FAIL for the whole call, without trying
				// further channels. Dead proxies skipped by continue also count toward proxySize.
				if (j != 0 && j >= proxySize) {
					log.error("所有代理均已经断开！");
					return CONNECT_FAIL;
				}
				// 获取前置机
				sc.proxy = cs.getProxyParam(sc.channel);
				if (sc.proxy != null && !sc.proxy.isAlive())
					continue;

				// 连接后端
				if (sc.proxy != null)
					log.trace("尝试使用代理: {}", sc.proxy.getUrl());
				else
					log.trace("直接发送，不使用代理");

				Sender sender = cs.getSender(sc.channel.getUrl());
				byte[] result = sender.send(packet, sc.channel, sc.proxy);
				// A proxy failure starts that proxy's probe and tries the next proxy for the same
				// channel. A channel failure starts the channel's probe and breaks out to the next
				// channel. UNKNOWN and real bytes are returned at once, with no failover.
				if (result == PROXY_FAIL) {
					log.warn("前置机已经断开: {}", sc.proxy.getUrl());
					// 失败重连
					cs.checkProxy(sc.proxy);
					continue;
				} else if (result == CONNECT_FAIL) {
					// 该通道断开，开启重连
					log.warn("通道已经断开: {}", sc.channel.getUrl());
					cs.checkChannel(this, sc.channel);
					break;
				}
				return result;
			}
		}
		// 走到这一步，说明该通道所有url均已经断开了
		log.error("该通道所有url均已经断开: {}！", name);
		// A null channel tells alert that every channel of this client failed.
		cs.alert(this, null);
		return CONNECT_FAIL;
	}

	public String getName() {
		return name;
	}

	/**
	 * 响应结果
	 * 
	 *
	 * @param <T> 数据对象
	 */
	public static class Response<T> {
		/** 返回的字节数组 */
		private byte[] bytes = null;
		/** 数据 */
		private T bean;

		/**
		 * @return bytes
		 */
		public byte[] getBytes() {
			return bytes;
		}

		/**
		 * @param bytes 要设置的 bytes
		 */
		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}

		/**
		 * @return bean
		 */
		public T getBean() {
			return bean;
		}

		/**
		 * @param data 要设置的 bean
		 */
		public void setBean(T data) {
			this.bean = data;
		}
	}

	/**
	 * 发送上下文环境<br>
	 * 
	 *
	 */
	private static class SendContext {
		ProxyParam proxy;
		ChannelParam channel;
	}
}
