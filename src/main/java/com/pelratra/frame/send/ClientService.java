/*
 * Holds the configured HTTP and TCP proxies, hands them out round-robin, picks the HTTP or TCP
 * sender by URL scheme, and runs recovery probes for failed proxies and channels. HaClient calls
 * getProxyParam, getProxySize and getSender while sending, and calls checkProxy or checkChannel
 * when a send fails. Those mark the target dead and schedule a checker on the TaskService. The
 * checker reruns every CHECK_INTERVAL until it sets the target alive again. The proxy counters are
 * shared by live sends and by the checkers, so both move the same rotation.
 */
package com.pelratra.frame.send;

import com.pelratra.frame.Service;
import com.pelratra.frame.timer.TaskService;
import com.pelratra.gray.api.options.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后端发送服务<br>
 * 
 */
public class ClientService extends Service {
	private static final Logger log = LoggerFactory.getLogger(ClientService.class);

	/** 后端通道重新拨测间隔：20秒 */
	public static final int CHECK_INTERVAL = 20000;

	/** HTTP代理列表 */
	protected List<ProxyParam> httpProxies = new ArrayList<>();
	/** 下次可用http代理 */
	protected AtomicInteger httpProxyP = new AtomicInteger(0);

	/** TCP代理列表 */
	protected List<ProxyParam> tcpProxies = new ArrayList<>();
	/** 下次可用tcp代理 */
	protected AtomicInteger tcpProxyP = new AtomicInteger(0);

	/** HTTP发送器 */
	private HttpSender httpSender = new HttpSender();

	/** TCP发送器 */
	private TcpSender tcpSender = new TcpSender();

	/** 定时任务服务 */
	@Resource
	private TaskService ts;

	@Override
	public String getName() {
		return "客户端服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		loadProxies(options);
	}

	@Override
	public void reload(Options options) throws Exception {
	}

	/**
	 * 加载代理信息
	 * 
	 * @param options
	 * @throws Exception
	 */
	private void loadProxies(Options options) throws Exception {
		// Reads the keys client.proxy.0 through client.proxy.9. Missing keys are skipped, so gaps
		// are allowed and list order follows the key number.
		for (int i = 0; i < 10; ++i) {
			String key = "client.proxy." + i;
			String url = options.get(key, null);
			if (url == null)
				continue;
			// The HTTP pattern is tried first, and a URL that matches neither pattern is dropped
			// without a log entry.
			Matcher m = ProxyParam.HTTP_PATTERN.matcher(url);
			if (m.matches()) {
				ProxyParam proxy = new ProxyParam();
				proxy.setUrl(url);
				httpProxies.add(proxy);
			} else {
				m = ProxyParam.TCP_PATTERN.matcher(url);
				if (m.matches()) {
					ProxyParam proxy = new ProxyParam();
					proxy.setUrl(url);
					// Only TCP proxies keep a parsed host and port: group 1 is stored as the host
					// and group 2 is parsed as the port number.
					proxy.setHost(m.group(1));
					proxy.setPort(Integer.parseInt(m.group(2)));
					tcpProxies.add(proxy);
				}
			}
		}
	}

	/**
	 * 获取代理服务器
	 * 
	 * @param channel
	 * @return 代理服务器
	 */
	public ProxyParam getProxyParam(ChannelParam channel) {
		String url = channel.getUrl();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// http
			if (httpProxies.isEmpty())
				return null;
			// This counter is shared by every caller, ChannelChecker included, so each call moves
			// the rotation on; with 3 proxies, counter value 7 picks index 1. floorMod keeps the index
			// in range after the counter wraps past Integer.MAX_VALUE.
			int c = Math.floorMod(httpProxyP.getAndIncrement(), httpProxies.size());
			return httpProxies.get(c);
		} else if (url.startsWith("tcp://")) {
			// tcp
			if (tcpProxies.isEmpty())
				return null;
			// This is the same rotation as the HTTP branch, but on its own counter.
			int c = Math.floorMod(tcpProxyP.getAndIncrement(), tcpProxies.size());
			return tcpProxies.get(c);
		}
		// 错误的url
		return null;
	}

	/**
	 * 获取该url对应的代理数量
	 * 
	 * @param url
	 * @return 代理数量
	 */
	public int getProxySize(String url) {
		// A result of zero still lets callers make one try with no proxy.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// http
			return httpProxies.size();
		} else if (url.startsWith("tcp://")) {
			// tcp
			return tcpProxies.size();
		}
		// 错误的url
		return 0;
	}

	/**
	 * 获取该url对应的发送器
	 * 
	 * @param url
	 * @return 发送器
	 */
	public Sender getSender(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// http
			return httpSender;
		} else if (url.startsWith("tcp://")) {
			// tcp
			return tcpSender;
		}
		// 错误的url
		return null;
	}

	/**
	 * 检查代理在线状态
	 * 
	 * @param proxy 代理
	 */
	public void checkProxy(ProxyParam proxy) {
		// Locking on the proxy makes the alive true-to-false flip atomic. Of several threads that
		// see the same failure, only the first schedules a ProxyChecker, and later calls return
		// while recovery is pending.
		synchronized (proxy) {
			if (!proxy.isAlive()) {
				// 已经在恢复中了
				return;
			}
			proxy.setAlive(false);
		}
		ProxyChecker checker = new ProxyChecker(proxy);
		// 等待20秒（毫秒）后第一次拨测前置机连通情况
		ts.schedule("检查代理", checker, CHECK_INTERVAL);
	}

	/**
	 * 检查通道在线状态
	 * 
	 * @param channel 后端通道
	 */
	public void checkChannel(HaClient<?, ?> client, ChannelParam channel) {
		synchronized (channel) {
			if (!channel.isAlive()) {
				// 已经在恢复中了
				return;
			}
			channel.setAlive(false);
		}
		ChannelChecker checker = new ChannelChecker(channel);
		// 等待20秒（毫秒）后第一次拨测前置机连通情况
		ts.schedule("检查后端", checker, CHECK_INTERVAL);
	}

	/**
	 * 通道失效告警
	 * 
	 * @param client 客户端
	 * @param channel 后端通道<br>
	 *            null指该后端所有地址均已经断开
	 */
	public void alert(HaClient<?, ?> client, ChannelParam channel) {
	}

	/**
	 * 代理检测器
	 * 
	 */
	public class ProxyChecker implements Runnable {
		/** 代理信息 */
		private ProxyParam proxy;

		public ProxyChecker(ProxyParam proxy) {
			this.proxy = proxy;
		}

		@Override
		public void run() {
			log.debug("检测代理状况: {}", proxy.getUrl());
			try {
				// A successful HttpSender probe returns null, which differs by identity from the
				// PROXY_FAIL marker, so only that marker counts as failure.
				byte[] r = getSender(proxy.getUrl()).checkProxy(proxy);
				if (r == HaClient.PROXY_FAIL)
					return;

				// 连通
				proxy.setAlive(true);
				log.info("代理恢复: {}", proxy.getUrl());
			} catch (Exception e) {
				// 检测异常，等待下次拨测
			} finally {
				// This runs after success, failure and exceptions alike. The same checker instance
				// reschedules itself every CHECK_INTERVAL until the proxy is alive.
				if (!proxy.isAlive())
					// 设置延时任务
					ts.schedule("检查代理", this, CHECK_INTERVAL);
			}
		}
	}

	/**
	 * 后端检测器
	 * 
	 *
	 */
	public class ChannelChecker implements Runnable {
		/** 后端通道信息 */
		private ChannelParam channel;

		public ChannelChecker(ChannelParam channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			log.debug("检测后端状况: {}: {}", channel.getName(), channel.getUrl());
			try {
				// 通过各个可用代理检测后端
				int size = getProxySize(channel.getUrl());
				// The i == 0 test forces one pass even with no proxies. In that pass getProxyParam
				// returns null and the channel is probed directly. With 3 proxies the loop makes 3
				// passes, each taking the next proxy from the shared rotation.
				for (int i = 0; i == 0 || i < size; ++i) {
					ProxyParam proxy = getProxyParam(channel);
					// Dead proxies are skipped, but each one still uses up a pass.
					if (proxy != null && !proxy.isAlive())
						continue;

					byte[] r = getSender(channel.getUrl()).checkChannel(channel, proxy);
					// Markers are compared by identity, so any other array, UNKNOWN included,
					// counts as connected.
					if (r == HaClient.CONNECT_FAIL || r == HaClient.PROXY_FAIL)
						continue;

					// 连通了
					channel.setAlive(true);
					log.info("后端恢复: {}: {}", channel.getName(), channel.getUrl());
				}
			} catch (Exception e) {
				// 检测异常，等待下次拨测
			} finally {
				// The checker reschedules itself until some pass has set the channel alive.
				if (!channel.isAlive())
					ts.schedule("检查后端", this, CHECK_INTERVAL);
			}
		}
	}
}
