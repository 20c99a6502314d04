/*
 * Sends a request as an HTTP POST, either straight to the channel URL or through an HTTP proxy,
 * and maps each failure point to one of HaClient's markers. Failures before the body is written
 * are reported as proxy or channel faults. Failures after that are UNKNOWN, because the backend
 * may already have the request.
 */
package com.pelratra.frame.send;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * HTTP发送器<br>
 * 
 *
 */
public class HttpSender extends Sender {

	@Override
	public byte[] send(byte[] packet, ChannelParam channel, ProxyParam proxy) {
		Map<String, String> headers = new HashMap<>();
		return http(packet, headers, channel, proxy);
	}

	/**
	 * http发送
	 * 
	 * @param packet 数据包
	 * @param headers 请求头
	 * @param channel 通道
	 * @param proxy 代理信息
	 * @return http应答报文；
	 *         {@link HaClient#PROXY_FAIL}:http代理异常；
	 *         {@link HaClient#CONNECT_FAIL}:http后端异常；
	 *         {@link HaClient#UNKNOWN}:http异常
	 */
	protected byte[] http(byte[] packet, Map<String, String> headers, ChannelParam channel,
			ProxyParam proxy) {
		HttpURLConnection conn = null;
		try {
			URL url;
			if (proxy != null)
				// 通过代理发送
				url = new URL(proxy.getUrl() + channel.getRewritedUrl());
			else
				// 直接访问后端
				url = new URL(channel.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(HaClient.CONNECT_TIMEOUT);
			conn.setReadTimeout(channel.getTimeout());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", channel.getCharset());
			conn.setRequestProperty("Content-Type", channel.getContentType());
			conn.setRequestProperty("Content-Length", Integer.toString(packet.length));

			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					// 设置扩展请求头信息
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			conn.connect();
		} catch (IOException e) {
			// A failure while connecting blames the proxy when one is used, and the channel
			// otherwise.
			return proxy != null ? HaClient.PROXY_FAIL : HaClient.CONNECT_FAIL;
		}

		try {
			try (OutputStream os = conn.getOutputStream()) {
				os.write(packet);
				os.flush();
			} catch (IOException e) {
				// Once writing has started the request may already have arrived, so the outcome is
				// reported as unknown rather than as a connect failure.
				return HaClient.UNKNOWN;
			}

			// Status 599 is read as the proxy failing to reach the backend. HaClient then moves to
			// the next channel instead of the next proxy.
			if (conn.getResponseCode() == 599)
				// 代理连接后端失败
				return HaClient.CONNECT_FAIL;
			// Only status 200 yields the response body; every other status becomes UNKNOWN.
			if (conn.getResponseCode() == 200) {
				try (InputStream input = conn.getInputStream();
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
					IOUtils.copy(input, buffer);
					return buffer.toByteArray();
				}
			}
			return HaClient.UNKNOWN;
		} catch (Exception e) {
			return HaClient.UNKNOWN;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public byte[] checkChannel(ChannelParam channel, ProxyParam proxy) {
		Map<String, String> headers = new HashMap<>();
		// A channel probe is an ordinary POST with an empty body, so it goes through the same
		// proxy and status handling as a real send.
		return http(new byte[0], headers, channel, proxy);
	}

	@Override
	public byte[] checkProxy(ProxyParam proxy) {
		// The probe only opens a connection to the proxy URL with 3-second timeouts and sends no
		// request. A successful connect returns null.
		HttpURLConnection conn;
		try {
			URL url = new URL(proxy.getUrl());

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(HaClient.CONNECT_TIMEOUT);
			conn.setReadTimeout(HaClient.CONNECT_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
		} catch (Exception e) {
			// 代理连不上
			return HaClient.PROXY_FAIL;
		}

		try {
			conn.connect();
		} catch (IOException e) {
			return HaClient.PROXY_FAIL;
		} finally {
			conn.disconnect();
		}
		return null;
	}
}
