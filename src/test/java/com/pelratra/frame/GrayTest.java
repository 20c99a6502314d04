/*
 * Tests the Gray registry, which is shared and static. It checks lookup of an added bean by its
 * class, superclass and interfaces, @Resource injection through inject and newBean, initialisation
 * of services in the order they were added followed by reload, and the allocate and release cycle
 * of the log id.
 */
package com.pelratra.frame;

import static org.junit.Assert.*;

import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.server.dao.ServerDao;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;

public class GrayTest {
	/**
	 * Records each Step lifecycle call in order; it is static, so it outlives each Step instance
	 * and each test.
	 */
	private static final List<String> calls = new ArrayList<>();

	interface Marker {
	}

	interface Named extends Marker {
	}

	static class Base implements Named {
	}

	public static class Bean extends Base implements Runnable {
		public void run() {
		}
	}

	public static class Needs {
		@Resource
		Bean bean;
	}

	public static class Missing {
		@Resource
		GrayTest absent;
	}

	/**
	 * A service whose initialize reaches the database through an injected ServerDao, so it can
	 * succeed only once a DaoService is registered and initialised.
	 */
	public static class Step extends Service {
		@Resource
		ServerDao dao;
		private final String name;

		Step(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void initialize(Options options) throws Exception {
			// 只有选中默认数据源时才能访问数据库
			dao.queryServerNo("gray-test");
			calls.add("init " + name);
		}

		public void reload(Options options) {
			calls.add("reload " + name + " " + options.get("http.port"));
		}
	}

	@Test
	public void addGetInjectAndNewBean() throws Exception {
		Bean bean = new Bean();
		Gray.add(bean);
		assertSame(bean, Gray.get(Bean.class));
		assertSame(bean, Gray.get(Base.class));
		assertSame(bean, Gray.get(Runnable.class));
		assertSame(bean, Gray.get(Named.class));
		// Marker is reached only through Named; the test expects lookup by this higher interface
		// to return null, while lookup by Named finds the bean.
		assertNull(Gray.get(Marker.class));
		Needs needs = Gray.newBean(Needs.class);
		assertSame(bean, needs.bean);
		// newBean injects the new object but does not register it.
		assertNull(Gray.get(Needs.class));
		try {
			Gray.inject(new Missing());
			fail();
		} catch (NullPointerException e) {
			// The failure message names the declaring class and field, as Missing.absent.
			assertTrue(e.getMessage(), e.getMessage().contains("Missing.absent"));
		}
	}

	@Test
	public void initStartsServicesInOrderThenReload() throws Exception {
		OptionLoader loader = new OptionLoader();
		loader.add(new File("conf"));
		Options options = loader.load();
		Gray.add(new Step("a"));
		Gray.init(options);
		// With no DaoService registered, init returns without recording any initialize call.
		assertTrue(calls.isEmpty());
		Gray.add(new DaoService());
		Gray.add(new Step("b"));
		Gray.init(options);
		// The second init runs a and then b, in the order they were added; DaoService was added
		// between them.
		assertEquals(Arrays.asList("init a", "init b"), calls);
		assertNull(Gray.getLogId());
		calls.clear();
		Gray.reload();
		// Each reload reads http.port from the conf files; the test expects 8888 there.
		assertEquals(Arrays.asList("reload a 8888", "reload b 8888"), calls);
	}

	@Test
	public void logIdPool() {
		Gray.allocLogId();
		assertNotNull(Gray.getLogId());
		try {
			// Allocating a second time without releasing must throw IllegalStateException.
			Gray.allocLogId();
			fail();
		} catch (IllegalStateException e) {
		}
		Gray.releaseLogId();
		// Releasing clears the slot, so getLogId is null again.
		assertNull(Gray.getLogId());
	}
}
