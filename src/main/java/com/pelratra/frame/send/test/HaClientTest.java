/*
 * Manual driver that loads options from this package and initializes the task and client services.
 * It registers them with Gray and builds an HaClient over TestPacker for the "pmc.adaptor.2"
 * configuration. It then calls the client up to 1000 times, five seconds apart, printing which
 * failure marker came back.
 */
package com.pelratra.frame.send.test;

import com.pelratra.frame.Gray;
import com.pelratra.frame.send.ClientService;
import com.pelratra.frame.send.HaClient;
import com.pelratra.frame.server.ServerService;
import com.pelratra.frame.timer.TaskService;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

public class HaClientTest {
	private ClientService cs;
	private TaskService ts;
	private HaClient<InDto, OutDto> client;

	public void init() throws Exception {
		OptionLoader loader = new OptionLoader();
		loader.add(HaClientTest.class.getPackage().getName());
		Options options = loader.load();
		cs = new ClientService();
		ts = new TaskService();
		ts.initialize(options);
		cs.initialize(options);
		Gray.add(new ServerService());
		Gray.add(ts, true);
		Gray.add(cs, true);
		client = new HaClient<>(cs, new TestPacker());
		client.initialize("pmc.adaptor.2", options);
	}

	public void run() {
		for (int i = 0; i < 1000; i++) {
			InDto in = new InDto();
			in.setName("zhangsan");
			in.setAge(18);
			HaClient.Response<OutDto> out = client.call(in);
			byte[] bytes = out.getBytes();
			// The markers are compared by reference, so only the exact shared arrays match; any
			// real reply prints "other".
			if (bytes == HaClient.CONNECT_FAIL) {
				System.out.println("connect fail");
			} else if (bytes == HaClient.PROXY_FAIL) {
				System.out.println("proxy fail");
			} else if (bytes == HaClient.UNKNOWN) {
				System.out.println("unknown");
			} else {
				System.out.println("other");
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt during the pause ends the loop early.
				break;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		HaClientTest test = new HaClientTest();
		test.init();
		test.run();
	}
}
