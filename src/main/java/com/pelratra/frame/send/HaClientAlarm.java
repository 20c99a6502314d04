package com.pelratra.frame.send;

/**
 * 高可用前置状态告警<br>
 * 
 *
 */
public interface HaClientAlarm<I, O> {
	/**
	 * 告警
	 * 
	 * @param client 客户端对象
	 */
	public void alarm(HaClient<I, O> client);
}
