/*
 * Runs ClientService and HaClient against HTTP servers and TCP sockets started in this JVM on
 * local ports. The tests cover failover between channels, checkers reviving channels and proxies
 * once a server appears, HTTP error codes, HTTP and TCP proxies, direct TCP, and two demo mains.
 * Static volatile fields pass data between the server threads and the test. code, reply and answer
 * choose what the servers send, while path and got record what they received. Every server goes
 * into open, so @After closes it, and @Before resets the shared fields.
 */
package com.pelratra.frame.send;

import static org.junit.Assert.*;

import com.pelratra.frame.Gray;
import com.pelratra.frame.send.test.HaClientTest;
import com.pelratra.frame.server.ServerService;
import com.pelratra.frame.timer.TaskService;
import com.pelratra.gray.api.options.Options;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;

public class ClientServiceTest {
	static volatile int code;
	static volatile String reply, path, got, answer;
	static List<Closeable> open = new ArrayList<>();
	static ClientService cs;

	@BeforeClass
	public static void init() throws Exception {
		TaskService ts = new TaskService();
		Gray.add(new ServerService());
		Gray.add(ts, true);
		ts.initialize(new Options());
	}

	@Before
	public void reset() {
		code = 200;
		reply = path = got = null;
	}

	@After
	public void close() throws IOException {
		for (Closeable c : open)
			c.close();
		open.clear();
	}

	static int port() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void http(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", x -> {
			path = x.getRequestURI().getPath();
			// With no preset reply the body echoes the request prefixed with "R", so a call with
			// body x returns "Rx".
			byte[] b = (reply != null ? reply : "R" + new String(x.getRequestBody().readAllBytes())).getBytes();
			x.sendResponseHeaders(code, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// HttpServer is not Closeable, so a lambda wraps stop(0) to fit the open list.
		open.add(() -> s.stop(0));
	}

	/** TCP后端（proxy为false）或TCP代理 */
	static void tcp(int port, boolean proxy) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		open.add(ss);
		new Thread(() -> {
			// Closing ss makes accept throw; the empty catch swallows that and the loop condition
			// then ends the thread.
			while (!ss.isClosed())
				try (Socket s = ss.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] h = new byte[proxy ? 12 : 0];
					in.readFully(h);
					byte[] b = new byte[proxy ? Integer.parseInt(new String(h, 0, 6).trim()) + Integer.parseInt(new String(h, 6, 6).trim()) : 1];
					in.readFully(b);
					got = new String(h) + new String(b);
					OutputStream os = s.getOutputStream();
					os.write(proxy ? answer.getBytes() : "R".getBytes());
					os.flush();
					// The backend sends "R", waits 50 ms, then sends 'Y', so its reply arrives in
					// two pieces; tcpDirect expects "RY", so both must be read.
					Thread.sleep(50);
					if (!proxy)
						os.write('Y');
				} catch (Exception e) {
				}
		}).start();
	}

	/**
	 * Each proxy URL becomes option client.proxy.<index>; a fresh ClientService is built and
	 * registered per call.
	 */
	static void cs(String... proxies) throws Exception {
		Options o = new Options();
		for (int i = 0; i < proxies.length; i++)
			o.add("client.proxy." + i, "String", proxies[i]);
		cs = new ClientService();
		Gray.add(cs, true);
		cs.initialize(o);
	}

	static HaClient<String, String> client(String... urls) throws Exception {
		Options o = new Options();
		o.add("t.name", "String", "t");
		for (int i = 0; i < urls.length; i++)
			o.add("t.url." + i, "String", urls[i]);
		// The packer sends the request string as raw bytes. The parser prefixes the channel's
		// port, so assertions show which channel answered.
		HaClient<String, String> c = new HaClient<>(cs, new Packer<String, String>() {
			public byte[] pack(String r, byte[] last, ChannelParam ch) {
				return r.getBytes();
			}

			public void parse(HaClient.Response<String> r, byte[] b, ChannelParam ch) {
				r.setBean(ch.getPort() + ":" + new String(b));
			}
		});
		c.initialize("t", o);
		return c;
	}

	@Test
	public void failover() throws Exception {
		int p1 = port(), p2 = port();
		http(p2);
		cs();
		HaClient<String, String> c = client("http://127.0.0.1:" + p1 + "/a", "http://127.0.0.1:" + p2 + "/b");
		// p1 is reserved but nothing listens there, so the call fails on channel 0 and is answered
		// by p2.
		assertEquals(p2 + ":Rx", c.call("x").getBean());
		ChannelParam down = c.channels.get(0);
		assertFalse(down.isAlive());
		Runnable check = cs.new ChannelChecker(down);
		check.run();
		assertFalse(down.isAlive());
		http(p1);
		check.run();
		assertTrue(down.isAlive());
		// 轮询计数越过int上限后仍取得通道
		c.currentChannel.set(Integer.MAX_VALUE);
		for (int i = 0; i < 3; i++)
			assertNotNull(c.call("x").getBean());
	}

	@Test
	public void httpErrors() throws Exception {
		int p = port();
		http(p);
		cs();
		HaClient<String, String> c = client("http://127.0.0.1:" + p);
		code = 500;
		HaClient.Response<String> r = c.call("x");
		// An HTTP 500 gives the UNKNOWN marker and no bean but leaves the channel alive; a refused
		// connection gives CONNECT_FAIL and marks it dead.
		assertSame(HaClient.UNKNOWN, r.getBytes());
		assertNull(r.getBean());
		assertTrue(c.channels.get(0).isAlive());
		c = client("http://127.0.0.1:" + port());
		assertSame(HaClient.CONNECT_FAIL, c.call("x").getBytes());
		assertFalse(c.channels.get(0).isAlive());
		// With the only channel dead, the next call again returns CONNECT_FAIL.
		assertSame(HaClient.CONNECT_FAIL, c.call("x").getBytes());
	}

	@Test
	public void httpProxy() throws Exception {
		int p0 = port(), p1 = port();
		http(p1);
		cs("http://127.0.0.1:" + p0, "http://127.0.0.1:" + p1 + "/px");
		HaClient<String, String> c = client("http://127.0.0.1:7/b");
		assertEquals("7:Rx", c.call("x").getBean());
		assertEquals("/px/http/127.0.0.1/7/b", path);
		ProxyParam down = cs.httpProxies.get(0);
		assertFalse(down.isAlive());
		Runnable check = cs.new ProxyChecker(down);
		check.run();
		assertFalse(down.isAlive());
		http(p0);
		check.run();
		assertTrue(down.isAlive());
		// 599：代理连不上后端
		code = 599;
		assertSame(HaClient.CONNECT_FAIL, c.call("x").getBytes());
		ChannelParam ch = c.channels.get(0);
		assertFalse(ch.isAlive());
		code = 200;
		cs.new ChannelChecker(ch).run();
		assertTrue(ch.isAlive());
		// Same wraparound check as in failover, here for the proxy rotation counter.
		cs.httpProxyP.set(Integer.MAX_VALUE);
		for (int i = 0; i < 3; i++)
			assertNotNull(cs.getProxyParam(ch));
	}

	@Test
	public void tcpProxy() throws Exception {
		int p0 = port(), p1 = port();
		tcp(p1, true);
		cs("tcp://127.0.0.1:" + p0, "tcp://127.0.0.1:" + p1);
		HaClient<String, String> c = client("tcp://127.0.0.1:7/b");
		// The proxy reply is a status line "ok" followed by the backend body; "connect-fail" as
		// status gives CONNECT_FAIL and marks the channel dead.
		answer = "ok\nRx";
		assertEquals("7:Rx", c.call("x").getBean());
		assertEquals("    18     1/tcp/127.0.0.1/7/bx", got);
		ProxyParam down = cs.tcpProxies.get(0);
		assertFalse(down.isAlive());
		Runnable check = cs.new ProxyChecker(down);
		check.run();
		assertFalse(down.isAlive());
		tcp(p0, true);
		check.run();
		assertTrue(down.isAlive());
		answer = "connect-fail";
		assertSame(HaClient.CONNECT_FAIL, c.call("x").getBytes());
		ChannelParam ch = c.channels.get(0);
		assertFalse(ch.isAlive());
		answer = "ok\n";
		cs.new ChannelChecker(ch).run();
		assertTrue(ch.isAlive());
		// The channel check sends the target header with a zero-length body, as "    18     0"
		// shows.
		assertEquals("    18     0/tcp/127.0.0.1/7/b", got);
	}

	@Test
	public void tcpDirect() throws Exception {
		int p = port();
		tcp(p, false);
		cs();
		// The first URL uses a port with no listener, so the call falls through to the backend on
		// p.
		HaClient<String, String> c = client("tcp://127.0.0.1:" + port(), "tcp://127.0.0.1:" + p);
		assertEquals(p + ":RY", c.call("x").getBean());
		assertEquals("x", got);
		assertFalse(c.channels.get(0).isAlive());
	}

	@Test
	public void driver() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			drive(out, "connect fail");
			reply = "{\"length\":200}";
			// The fixed port 18080 is where the demo client sends; before this server exists it
			// prints "connect fail".
			http(18080);
			drive(out, "json: {\"length\":200}", "other");
			out.reset();
			TcpSender.main(null);
			assertEquals("ok\n'abcd'\n", out.toString());
		} finally {
			System.setOut(old);
		}
	}

	/**
	 * Runs the demo main on a thread and polls up to 100 times, 100 ms apart, for the last
	 * expected string. It then interrupts the thread, waits at most 5 s, and checks that every
	 * expected string was printed.
	 */
	static void drive(ByteArrayOutputStream out, String... expect) throws Exception {
		out.reset();
		Thread t = new Thread(() -> {
			try {
				HaClientTest.main(null);
			} catch (Exception e) {
			}
		});
		t.start();
		for (int i = 0; i < 100 && !out.toString().contains(expect[expect.length - 1]); i++)
			Thread.sleep(100);
		t.interrupt();
		t.join(5000);
		for (String e : expect)
			assertTrue(out.toString(), out.toString().contains(e));
	}
}
