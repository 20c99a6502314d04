/*
 * End-to-end tests of the action framework. init loads options from the conf directory, adds
 * string, class and boolean settings, registers the services with Gray and starts them, and every
 * test then uses the static handles it saved. run wraps a body in an EntryRequest, runs it through
 * ActionService with a JSON handler and parses the reply. st and err reduce results to strings for
 * the assertions. The tests cover trade outcomes, executor field checks, annotated parameter
 * checks, protocol checks and reloads, and serialization.
 */
package com.pelratra.pay.action.trade;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelratra.frame.Gray;
import com.pelratra.frame.action.ActionExecutor;
import com.pelratra.frame.action.ActionService;
import com.pelratra.frame.action.MessageHandler;
import com.pelratra.frame.action.ParameterService;
import com.pelratra.frame.action.modal.EntryRequest;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.fields.MessageProcotolService;
import com.pelratra.frame.serialize.SerializeService;
import com.pelratra.frame.server.ServerService;
import com.pelratra.gray.api.annotation.Parameter;
import com.pelratra.gray.api.enumi.enums.Prerequisite;
import com.pelratra.gray.api.exception.BizException;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;
import com.pelratra.gray.api.util.JsonUtils;
import com.pelratra.pay.action.trade.PayAction.PayTrans;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TradeTest {
	static Options o;
	static ActionService as;
	static MessageProcotolService mps;
	static int pre;

	/** 应用的报文处理：JSON 拆包、打包 */
	static class Handler implements MessageHandler {
		public TransBase unpacking(Class<? extends TransBase> t, String c) {
			return JsonUtils.jsonToObject(t, c);
		}

		public <T extends TransBase> String packing(Class<? extends ActionExecutor> a, T t) {
			return JsonUtils.objectToJson(t);
		}
	}

	/**
	 * Like Runnable but may throw checked exceptions, so err can wrap calls declared with throws
	 * Exception.
	 */
	interface R {
		void run() throws Exception;
	}

	/**
	 * Gives null on success, the error code followed by the message for a BizException, and the
	 * bare message otherwise. Example: a missing acct gives "CK1003" plus "请求参数缺失[acct]".
	 */
	static String err(R r) {
		try {
			r.run();
			return null;
		} catch (BizException e) {
			return e.getError().getCode() + e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		OptionLoader l = new OptionLoader();
		l.add(new File("conf"));
		o = l.load();
		String p = PayAction.class.getName();
		// Flat key/value pairs, read two at a time by the loop below. t4srv is the serverId that
		// trade expects, and the serialize.1 and default entries produce the serialize test's
		// expected output.
		String[] kv = { "system.packages", "com.pelratra.frame.server, com.pelratra.pay.action.trade", "server.id", "t4srv",
				"serialize.1.fields", "retCode, acct", "serialize.1.subset", "acct", "serialize.1.template", "a.xml",
				"serialize.default.fields", "retMsg", "serialize.default.template", "d.xml" };
		for (int i = 0; i < kv.length; i += 2)
			o.add(kv[i], "String", kv[i + 1]);
		// Ties serialize profile 1 to PayAction, so PayAction.class picks acct and retCode, while
		// BaseAction falls back to the default profile.
		o.add("serialize.1.class", "Class", p);
		o.add("serialize.default.template.path", "Class", p);
		// With preloading on, params expects getTransClass to have run during Gray.init.
		o.add("params.check.preloading", "Boolean", "true");
		// Services are registered before Gray.init, which starts them with the combined options.
		Gray.add(new DaoService());
		Gray.add(new ServerService());
		Gray.add(new SerializeService());
		Gray.add(mps = new MessageProcotolService());
		Gray.add(as = new ActionService());
		Gray.add(new ParameterService<>());
		Gray.init(o);
		// The counter is read before any test runs an action.
		pre = PayAction.n;
	}

	static JSONObject run(String action, String content) throws Exception {
		EntryRequest r = new EntryRequest();
		r.setActionName(action);
		r.setContent(content);
		JSONObject j = JSON.parseObject(as.execute(r, new Handler()));
		// After each execution the log id must no longer be set on the calling thread.
		assertNull(Gray.getLogId());
		return j;
	}

	static String st(JSONObject j) {
		// A missing key reads as "null", as in "INITnullins" for a repeat insert.
		return j.getString("status") + j.getString("retCode") + j.getString("txnNo");
	}

	@Test
	public void trade() throws Exception {
		JSONObject j = null;
		for (int i = 0; i < 3001; i++)
			j = run("PayAction", "{acct:'ab12',mode:'S'}");
		// txnNo insx shows that execute ran after insertTxn set ins.
		assertEquals("SUCCESS0000insx", st(j));
		assertEquals("t4srv", j.getString("serverId"));
		assertNotNull(j.getString("logId"));
		// With neither value in the request, txnDate is today and txnTime has six characters.
		assertEquals(DateUtils.getNowDate(), j.getString("txnDate"));
		assertEquals(6, j.getString("txnTime").length());
	}

	@Test
	public void tradeBranches() throws Exception {
		JSONObject j = run("PayAction", "{mode:'S'}");
		// A missing acct fails with CK1003 even though txnNo is ins, so insertTxn ran before the
		// failing check.
		assertEquals("FAILCK1003ins", st(j));
		assertEquals("请求参数缺失[acct]", j.getString("retMsg"));
		// A REPEAT insert gives status INIT with no retCode and never reaches execute.
		assertEquals("INITnullins", st(run("PayAction", "{acct:'ab12',mode:'R'}")));
		j = run("PayAction", "{acct:'ab12',mode:'F'}");
		// Plain F gets the generic PE9900, while FX keeps the X1 code that insertTxn set.
		assertEquals("FAILPE9900ins系统异常", st(j) + j.getString("retMsg"));
		assertEquals("FAILX1ins", st(run("PayAction", "{acct:'ab12',mode:'FX'}")));
		j = run("PayAction", "{acct:'ab12',mode:'E'}");
		// An exception in execute leaves status UNKNOWN rather than FAIL.
		assertEquals("UNKNOWNPE9900insx系统异常", st(j) + j.getString("retMsg"));
		j = run("PayAction", "{acct:'ab12',mode:'PROCESSING'}");
		assertEquals("PROCESSING0002insx交易处理中", st(j) + j.getString("retMsg"));
		j = run("PayAction", "{acct:'ab12',mode:'UNKNOWN'}");
		assertEquals("UNKNOWN0003insx交易结果未知", st(j) + j.getString("retMsg"));
		// A txnDate sent in the request is kept.
		assertEquals("20200101", run("PayAction", "{acct:'ab12',mode:'S',txnDate:'20200101'}").getString("txnDate"));
		assertNull(as.getExecutor("BaseAction"));
		// The abstract BaseAction has no executor, so calling it fails with PE9001 before any
		// txnNo is set.
		assertEquals("FAILPE9001null", st(run("BaseAction", "{}")));
		assertEquals("FAILPE9002null", st(run("PayAction", null)));
		// Malformed JSON gives UNKNOWN with PE9900, but the reply still carries a txnDate.
		j = run("PayAction", "{");
		assertEquals("UNKNOWNPE9900null", st(j));
		assertNotNull(j.getString("txnDate"));
	}

	@Test
	public void checks() throws Exception {
		ActionExecutor e = as.getExecutor("PayAction");
		// Passes only when both versions are equal and non-null; null against null is rejected.
		assertNull(err(() -> e.checkVersion("1.0", "1.0")));
		assertEquals("CK1002接口版本错误", err(() -> e.checkVersion("1.0", "1.1")));
		assertEquals("CK1002接口版本错误", err(() -> e.checkVersion(null, null)));
		// A blank string counts as missing. A non-empty third argument replaces the bracketed
		// name, so "!" gives "请求参数缺失!", while null or "" falls back to "[field]".
		assertEquals("CK1003请求参数缺失[acct]", err(() -> e.checkEmpty("acct", " ", null)));
		assertEquals("CK1003请求参数缺失!", err(() -> e.checkEmpty("acct", (String) null, "!")));
		assertEquals("CK1003请求参数缺失[amt]", err(() -> e.checkEmpty("amt", (BigDecimal) null, "")));
		assertEquals("CK1003请求参数缺失[st]", err(() -> e.checkEmpty("st", (Enum<?>) null, null)));
		assertEquals("CK1003请求参数缺失[n]", err(() -> e.checkEmpty("n", (Integer) null, null)));
		// Zero counts as present.
		assertNull(err(() -> e.checkEmpty("n", 0, null)));
		// Amounts need exactly two decimals and no sign, and 0.50 is allowed. 012.00, -1.00, 5 and
		// BigDecimal 5.0 fail.
		for (String a : new String[] { "0.50", "120.00" })
			assertNull(err(() -> e.checkAmt("amt", a)));
		for (String a : new String[] { "012.00", "-1.00", "5" })
			assertEquals("CK1004请求参数错误金额格式有误 [amt]", err(() -> e.checkAmt("amt", a)));
		assertEquals("CK1004请求参数错误金额格式有误 [b]", err(() -> e.checkAmt("b", new BigDecimal("5.0"))));
		// 20240230 is not a real date and 2025031 has seven digits; with the last flag set to
		// true, 20240230 passes.
		for (String d : new String[] { "20240230", "2025031" })
			assertEquals("CK1004请求参数错误日期格式有误 [d]", err(() -> e.checkDate("d", d, "yyyyMMdd", false)));
		assertNull(err(() -> e.checkDate("d", "20240230", "yyyyMMdd", true)));
		// " ab " passes at limit 2, so the string is trimmed first. For -123 to fail at limit 3,
		// the minus sign must count.
		assertNull(err(() -> e.checkLength("s", " ab ", 2)));
		assertEquals("CK1005参数长度超限s", err(() -> e.checkLength("s", "abc", 2)));
		assertEquals("CK1005参数长度超限b", err(() -> e.checkLength("b", new BigDecimal("-12.50"), 5)));
		assertEquals("CK1005参数长度超限i", err(() -> e.checkLength("i", -123, 3)));
		// The message helpers trim the name and wrap it in brackets; null gives the bare message.
		assertEquals("CK1003请求参数缺失[x]", e.getCodeMiss() + e.getMessageMiss(" x "));
		assertEquals("CK1004请求参数错误", e.getCodeWrong() + e.getMessageWrong(null));
		assertEquals("CK1005参数长度超限[y]", e.getCodeLength() + e.getMessageLength("y"));
		assertEquals("CK1006参数格式错误[z]", e.getCodePattern() + e.getMessagePattern("z"));
	}

	public static class P {
		@Parameter(nullable = false, regex = "[0-9]+", length = 4)
		public String no;
		@Parameter(regex = "[0-9]+")
		public String note = "abc";
		@Parameter(pre = Prerequisite.NOTNULL, name = "no")
		public String ref;
	}

	public static class Q {
		@Parameter
		public String a;
		@Parameter(pre = Prerequisite.NOTNULL, name = "a")
		public String b;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void params() throws Exception {
		assertTrue(pre > 0);
		ParameterService<Object> ps = Gray.get(ParameterService.class);
		P p = new P();
		// Each step removes one fault: missing, non-digit, five characters against a limit of
		// four, then valid. Messages here carry the bare field name, with no brackets.
		assertEquals("CK1003请求参数缺失no", err(() -> ps.checking(p)));
		p.no = "12a";
		assertEquals("CK1004请求参数错误no", err(() -> ps.checking(p)));
		p.no = "12345";
		assertEquals("CK1008参数字段超长no", err(() -> ps.checking(p)));
		p.no = "1234";
		assertNull(err(() -> ps.checking(p)));
		// Checking a Q, whose b has a prerequisite on a, ends in PE9900 rather than a CK code.
		assertEquals("PE9900系统异常", err(() -> ps.checking(new Q())));
	}

	static String pc(String acct, String mode, String memo) {
		PayTrans t = new PayTrans();
		t.acct = acct;
		t.mode = mode;
		t.memo = memo;
		return err(() -> mps.preCheck(t));
	}

	@Test
	public void procotol() throws Exception {
		// Rules from the loaded PayTrans protocol: empty acct counts as missing, two characters is
		// too short, nine is too long, and ABCD has the wrong format.
		assertEquals("CK1003请求参数缺失[acct]", pc(null, null, null));
		assertEquals("CK1003请求参数缺失[acct]", pc("", null, null));
		assertEquals("CK1007参数字段小于规定长度[acct]", pc("ab", null, null));
		assertEquals("CK1008参数字段超长[acct]", pc("abcdefghi", null, null));
		assertEquals("CK1004请求参数错误字段格式有误", pc("ABCD", null, null));
		assertNull(pc("abcd", "", "xx"));
	}

	@Test
	public void procotolLoad() throws Exception {
		// The context loader becomes a URLClassLoader over target/t4p, with the old loader as its
		// parent, so mps.reload(o) can see the written file.
		File d = new File("target/t4p/com/pelratra/pay/action");
		d.mkdirs();
		Thread t = Thread.currentThread();
		ClassLoader cl = t.getContextClassLoader();
		t.setContextClassLoader(new URLClassLoader(new URL[] { new File("target/t4p").toURI().toURL() }, cl));
		// Shared head for a protocol X with an acct field. Each bad file is paired with text its
		// error must contain: an unknown attribute, a missing required attribute, a bad check
		// value, and a wrong root element.
		String h = "<Procotol id='X' clazz='" + PayTrans.class.getName() + "'><acct require='true' notEmpty='true' maxSize='1' ";
		String[] bad = { h + "check='true' foo='1'/></Procotol>", "非法属性", h + "/></Procotol>", "缺少必输属性",
				h + "check='yes'/></Procotol>", "错误的属性值", "<X/>", "root" };
		try {
			for (int i = 0; i < bad.length; i += 2) {
				Files.writeString(new File(d, "x_procotol.xml").toPath(), bad[i]);
				assertTrue(err(() -> mps.reload(o)).contains(bad[i + 1]));
			}
		} finally {
			// The old loader is restored even when an assertion fails, so later tests are not
			// affected.
			t.setContextClassLoader(cl);
		}
		// The failed reloads left X unregistered, and the PayTrans protocol from init is still
		// there.
		assertNull(mps.getProcotols().get("X"));
		assertNotNull(mps.getProcotols().get("PayTrans"));
	}

	static String q(String s) {
		// Swaps double quotes for single ones so the expected JSON can be written inline.
		return s.replace('"', '\'');
	}

	@Test
	public void serialize() throws Exception {
		SerializeService s = Gray.get(SerializeService.class);
		PayTrans t = new PayTrans();
		t.acct = "ab1";
		t.setRetCode("0000");
		t.setRetMsg("ok<");
		// subset keeps only acct. The a.xml and d.xml templates each give one element, and "<" is
		// escaped as &lt;.
		assertEquals("{'acct':'ab1','retCode':'0000'}", q(s.serialize(t, PayAction.class)));
		assertEquals("{'retMsg':'ok<'}", q(s.serialize(t, BaseAction.class)));
		assertEquals("{'acct':'ab1'}", q(s.serializeSubset(t, PayAction.class)));
		assertEquals("[{'acct':'ab1','retCode':'0000'}]", q(s.serialize(List.of(t), PayAction.class)));
		assertEquals("[{'acct':'ab1'}]", q(s.serializeSubset(List.of(t), PayTrans.class, PayAction.class)));
		assertEquals("<a>0000</a>", s.buildingXml(t, PayAction.class));
		assertEquals("<d>ok&lt;</d>", s.buildingXml(t, BaseAction.class));
	}

	@Test
	public void serializeLoad() throws Exception {
		Options a = new Options(), b = new Options();
		a.add("serialize.2.class", "Class", "java.lang.String");
		b.add("serialize.default.template", "String", "d.xml");
		// A profile class that is not an executor fails with "Executor" in the message, and a
		// default template with no template path fails with "路径".
		assertTrue(err(() -> new SerializeService().initialize(a)).contains("Executor"));
		assertTrue(err(() -> new SerializeService().initialize(b)).contains("路径"));
	}
}
