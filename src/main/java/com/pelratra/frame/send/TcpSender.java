/*
 * Sends a request packet over a plain TCP socket, either straight to the channel's host or through
 * a proxy, and returns the raw reply bytes. On failure it returns one of HaClient's marker arrays
 * (CONNECT_FAIL, PROXY_FAIL or UNKNOWN) instead. Through a proxy it first writes a length header
 * and the rewritten target URL. It then reads a status line before copying the rest of the reply.
 * checkChannel reuses send with an empty packet, and checkProxy only tests that the proxy accepts
 * a connection, returning null when it does.
 */
package com.pelratra.frame.send;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;

public class TcpSender extends Sender {
	@Override
	public byte[] send(byte[] packet, ChannelParam channel, ProxyParam proxy) {
		try (Socket socket = new Socket()) {
			try {
				String host = proxy != null ? proxy.getHost() : channel.getHost();
				int port = proxy != null ? proxy.getPort() : channel.getPort();
				socket.connect(new InetSocketAddress(host, port), HaClient.CONNECT_TIMEOUT);
			} catch (SocketTimeoutException | ConnectException e) {
				// A timeout or refusal while connecting is blamed on the proxy when one is used;
				// any later I/O error falls to the outer catch and yields UNKNOWN.
				return proxy != null ? HaClient.PROXY_FAIL : HaClient.CONNECT_FAIL;
			}
			// The read timeout is set only after connecting, so a slow reply ends in a
			// SocketTimeoutException and therefore in UNKNOWN.
			socket.setSoTimeout(channel.getTimeout());
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try (OutputStream os = socket.getOutputStream()) {
				// through a proxy: send a header with the target url and packet lengths first
				if (proxy != null) {
					byte[] rewriteUrl = channel.getRewritedUrl().getBytes("UTF-8");
					// Two right-aligned six-character decimal fields, 12 bytes in all: a 20-byte
					// URL and a 1500-byte packet give "    20  1500".
					byte[] top = String.format("%6d%6d", rewriteUrl.length, packet.length).getBytes();
					os.write(top);
					os.write(rewriteUrl);
				}
				os.write(packet);
				os.flush();
				try (InputStream is = socket.getInputStream()) {
					if (proxy != null) {
						// readLine may read past the status line, and it puts those body bytes
						// into bout first so the copy below appends the rest in order.
						String head = readLine(is, bout);
						if (head.startsWith("connect-fail")) {
							return HaClient.CONNECT_FAIL;
						} else if (!head.startsWith("ok")) {
							return HaClient.UNKNOWN;
						}
					}
					// Copies until the peer closes the stream; the reply's end is marked only by
					// the connection closing.
					IOUtils.copy(is, bout);
				}
			}
			return bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return HaClient.UNKNOWN;
		}
	}

	/**
	 * Looks for '\n' within the first 200 bytes and returns the text before it, or the text read
	 * when the stream ends first. Throws if 200 bytes hold no newline.
	 */
	private static String readLine(InputStream is, ByteArrayOutputStream bout) throws Exception {
		byte[] head = new byte[200];
		int pos = 0;
		while (pos < head.length) {
			int len = is.read(head, pos, head.length - pos);
			if (len <= 0) {
				return new String(head, 0, pos);
			}
			for (int i = 0; i < len; i++) {
				if (head[pos + i] == '\n') {
					// Bytes after the newline in this chunk already belong to the body, e.g.
					// "ok\nabcd" returns "ok" and writes "abcd".
					bout.write(head, pos + i + 1, len - i - 1);
					return new String(head, 0, pos + i);
				}
			}
			pos += len;
		}
		throw new Exception("head too long");
	}

	@Override
	public byte[] checkChannel(ChannelParam channel, ProxyParam proxy) {
		// 最小包长
		return send(new byte[0], channel, proxy);
	}

	@Override
	public byte[] checkProxy(ProxyParam proxy) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), HaClient.CONNECT_TIMEOUT);
		} catch (SocketTimeoutException e) {
			return HaClient.PROXY_FAIL;
		} catch (Exception e) {
			return HaClient.PROXY_FAIL;
		}
		return null;
	}

	/**
	 * Exercises readLine on an in-memory stream; it prints "ok" and then 'abcd', showing that no
	 * body byte is lost.
	 */
	public static void main(String[] args) throws Exception {
		byte[] bb = "ok\nabcd".getBytes();
		ByteArrayInputStream is = new ByteArrayInputStream(bb);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String line = readLine(is, os);
		IOUtils.copy(is, os);
		System.out.println(line);
		System.out.println("'" + new String(os.toByteArray()) + "'");
	}
}
