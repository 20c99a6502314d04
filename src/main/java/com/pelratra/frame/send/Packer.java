package com.pelratra.frame.send;

/**
 * 请求报文组装，响应报文解析<br>
 * 
 *
 * @param <I> 请求类型
 * @param <O> 响应类型
 */
public interface Packer<I, O> {
	/**
	 * 组装报文<br>
	 * 
	 * @param request 请求
	 * @param bytes 上次组装的请求报文；对于N同M备通道，<br>
	 *        很多时候N的组装报文重试一下就行，参考这个可以提高系统性能
	 * @param channel 通道
	 * @return 组装好的报文
	 */
	public byte[] pack(I request, byte[] bytes, ChannelParam channel);

	/**
	 * 解析报文
	 * 
	 * @param r 响应结果
	 * @param bytes 请求结果
	 * @param channel 通道
	 */
	public void parse(HaClient.Response<O> r, byte[] bytes, ChannelParam channel);
}
