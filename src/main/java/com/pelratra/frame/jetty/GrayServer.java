/*
 * Starts a process by loading options from the conf directory, optionally registering services,
 * and then passing the options to the subclass's initialize hook. Every startup overload ends in
 * the three-argument one. In that method, register adds a DaoService and then the classes named by
 * numbered service keys, and Gray.init runs only after all of them are added. main supplies an
 * anonymous subclass that starts an embedded Jetty web application. Any exception during startup
 * prints its stack trace and ends the JVM with status 1.
 */
package com.pelratra.frame.jetty;

import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import java.io.File;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public abstract class GrayServer {
	
	/**
	 * 初始化
	 * 
	 * @param register
	 *            是否注册服务
	 * @param name
	 *            系统名称
	 */
	protected void startup(boolean register, String name) {
		// The startup message is printed by default.
		startup(register, name, true);
	}

	/**
	 * 初始化
	 * 
	 * @param register
	 *            是否注册服务
	 * @param name
	 *            系统名称
	 * @param print
	 *            是否打印启动信息
	 */
	protected void startup(boolean register, String name, boolean print) {
		// A null or empty name only changes the success message.
		if (name == null || name.isEmpty()) {
			name = "系统";
		}
		try {
			// 加载配置
			OptionLoader loader = new OptionLoader();
			// A relative path, resolved against the process's working directory.
			loader.add(new File("conf"));
			Options options = loader.load();
			// 服务注册
			if (register) {
				register(options);
				// 初始化完成
				Gray.init(options);
			}
			// 系统初始化
			initialize(options);
			// 打印信息
			if (print) {
				System.err.println(name + "启动成功");
			}
		}
		// 启动错误
		catch (Exception e) {
			e.printStackTrace(System.err);
			// The exception does not reach the caller; the process exits instead.
			System.exit(1);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param name
	 *            系统名称
	 */
	protected void startup(String name) {
		startup(true, name);
	}

	/**
	 * 系统初始化方法
	 * 
	 * @param options
	 *            配置
	 */
	protected abstract void initialize(Options options) throws Exception;

	/**
	 * 批量注册
	 * 
	 * @param options
	 *            配置
	 */
	private void register(Options options) throws Exception {
		Gray.add(new DaoService());
		// Indices 1 to count inclusive are checked, and missing keys return null and are skipped.
		// For example, with count 3 and only service.1 and service.3 set, two services are added
		// after DaoService, in index order.
		int count = options.get("service.count", 100);
		for (int i = 1; i <= count; i++) {
			String prefix = "service." + i;
			Class<? extends Service> clazz = options.get(prefix + ".class", null);
			if (clazz != null) {
				// The generic bound is not checked at runtime, so this explicit check rejects
				// classes that are not Service subclasses.
				if (!Service.class.isAssignableFrom(clazz)) {
					throw new Exception("服务必须是Service的派生类: " + clazz.getName());
				}
				// DaoService was already added above, so listing it in the configuration does not
				// create a second instance.
				if (!DaoService.class.equals(clazz)) {
					Service service = clazz.newInstance();
					Gray.add(service);
				}
			}
		}
	}

	/**
	 * 程序入口
	 */
	public static void main(String[] args) throws Exception {
		GrayServer server = new GrayServer() {
			@Override
			protected void initialize(Options options) throws Exception {
				int http = options.get("http.port", 8888);
				boolean debug = options.get("server.debug", true);
				String contextPath = options.get("http.context", "");

				Server server = new Server();
				// Adds the JNDI env/plus configurations after fragment processing, and annotation
				// scanning before jetty-web.xml processing.
				Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
				classlist.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
						new String[] { "org.eclipse.jetty.plus.webapp.EnvConfiguration",
								"org.eclipse.jetty.plus.webapp.PlusConfiguration" });
				classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
						new String[] { "org.eclipse.jetty.annotations.AnnotationConfiguration" });
				// http
				ServerConnector connector = new ServerConnector(server);
				connector.setPort(http);
				connector.setIdleTimeout(30 * 1000);
				server.setConnectors(new Connector[] { connector });

				WebAppContext context = new WebAppContext();
				context.setContextPath(contextPath);
				context.setResourceBase("www");
				// Turns off directory listings for the www resource base.
				context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
				context.setDefaultsDescriptor("com/pelratra/upp/jetty/webdefault.xml");
				if (debug) {
					// In debug mode static files are not memory-mapped, so they can be replaced
					// while the server runs.
					context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
				}

				// StatisticsHandler tracks in-flight requests, so a stop can wait up to the
				// 63-second stop timeout for them to finish.
				StatisticsHandler statHandler = new StatisticsHandler();
				statHandler.setHandler(context);
				server.setHandler(statHandler);
				server.setStopAtShutdown(true);
				server.setStopTimeout(63 * 1000);
				// Jetty的线程使JVM保持运行，initialize返回后打印启动信息
				server.start();
			}
		};
		server.startup(true, "J-Gray平台");
	}
}
