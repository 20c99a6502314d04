package com.pelratra.frame.send;

/**
 * 网络发送器<br>
 * 
 *
 */
public abstract class Sender {

	/**
	 * 发送
	 * 
	 * @param packet 数据包
	 * @param channel 通道
	 * @param proxy 代理信息
	 * @return http应答报文；
	 *         {@link HaClient#PROXY_FAIL}:http代理异常；
	 *         {@link HaClient#CONNECT_FAIL}:http后端异常；
	 *         {@link HaClient#UNKNOWN}:http异常
	 */
	public abstract byte[] send(byte[] packet, ChannelParam channel, ProxyParam proxy);

	/**
	 * 检查通道状况
	 * 
	 * @param channel 通道信息
	 * @param proxy 代理信息
	 * @return 检测结果，失败时为{@link HaClient#CONNECT_FAIL}或{@link HaClient#PROXY_FAIL}
	 */
	public abstract byte[] checkChannel(ChannelParam channel, ProxyParam proxy);

	/**
	 * 检查代理通道
	 * 
	 * @param proxy 代理信息
	 * @return 检测结果，失败时为{@link HaClient#PROXY_FAIL}
	 */
	public abstract byte[] checkProxy(ProxyParam proxy);
}
