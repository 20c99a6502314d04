/*
 * Hands out numbers per sequence name from segments reserved in the database, and formats them
 * into serial strings. Each name gets one Sequence, which reserves SEGMENT_SIZE values in a
 * transaction, so most calls touch no database. load maps serial types to four-character ids from
 * the options. generate joins that id, the node number, the args and the padded counter;
 * initialize must run first so serverNo and the ids are set.
 */
package com.pelratra.frame.sequence;

import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.dao.DaoService;
import com.pelratra.frame.dao.Trans;
import com.pelratra.frame.sequence.dao.SequenceDao;
import com.pelratra.frame.server.ServerService;
import com.pelratra.gray.api.options.Options;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceService extends Service {
	private static final Logger log = LoggerFactory.getLogger(SequenceService.class);
	// 每次从数据库取的号段大小
	private static final long SEGMENT_SIZE = 200;
	// 序列号
	private Map<String, Sequence> seqs = new ConcurrentHashMap<>();
	// 序列配置
	private volatile Map<String, String> id = new HashMap<>();
	// 最大值
	static long SEQ_MAX;
	// server
	@Resource
	private ServerService ss;
	// 序列表
	@Resource
	private SequenceDao dao;
	// 当前节点号
	private String serverNo;

	public SequenceService() {
	}

	@Override
	public String getName() {
		return "序列号服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		// 取节点号
		serverNo = ss.getServerNo();
		// 加载配置
		load(options);
	}

	@Override
	public void reload(Options options) throws Exception {
		// 取节点号
		serverNo = ss.getServerNo();
		// 加载配置
		load(options);
	}

	private void load(Options options) throws Exception {
		// 取得列表
		int count = options.get("serial.count", 0);
		SEQ_MAX = options.get("sequence.max", 99999999L);
		log.debug("Sequence max value: {}", SEQ_MAX);
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 1; i <= count; i++) {
			String prefix = "serial." + i;
			// Entries are numbered 1 to serial.count, and an index with no type is skipped.
			String type = options.get(prefix + ".type", null);
			if (type == null)
				continue;
			String id = options.get(prefix + ".id");
			// An id that is not exactly four characters aborts the whole load, leaving the
			// previous map in place.
			if (id == null || id.length() != 4) {
				throw new Exception(MessageFormat.format("请正确配置[{0}]对应的id", type));
			}
			map.put(type, id);
		}
		id = map;
	}

	private String getId(String type) {
		return id.get(type);
	}

	public long getNextValue(Object obj) throws Exception {
		String name = obj.toString();
		Sequence seq = seqs.get(name);
		if (seq == null) {
			// The second lookup under the lock makes sure only one Sequence is built and loaded
			// per name; if load throws, nothing is stored and the next call retries.
			synchronized (seqs) {
				seq = seqs.get(name);
				if (seq == null) {
					seq = new Sequence(name);
					seq.load();
					seqs.put(name, seq);
				}
			}
		}
		return seq.getNextValue();
	}

	/**
	 * 序列值生成类
	 */
	static class Sequence {
		String name;
		long curr;
		long max;

		public Sequence(String name) {
			this.name = name;
		}

		public synchronized long getNextValue() throws Exception {
			// A new Sequence has curr and max both 0, and a failed load sets max to curr, so both
			// cases reload here.
			if (curr >= max)
				load();
			return curr++;
		}

		public synchronized void load() throws Exception {
			DaoService ds = Gray.get(DaoService.class);
			try (AutoCloseable ac = ds.selectDefaultDataSource()) {
				ds.doTrans(new Trans() {
					@Override
					public void run() throws Exception {
						// 从数据库取一段序列号，达到最大值时重置
						SequenceDao dao = Gray.get(SequenceDao.class);
						long value = dao.getCurrentValueForUpdate(name);
						curr = value;
						// A stored value of 1000 hands out 1000 to 1199 and advances the row to
						// 1200. A value of 99999900 would pass SEQ_MAX, so max is capped at
						// 99999999, the row resets to 0, and numbering restarts after 99999998.
						max = curr + SEGMENT_SIZE;
						if (max >= SEQ_MAX) {
							dao.resetValue(name, 0);
							max = SEQ_MAX;
						} else {
							dao.addValue(name, SEGMENT_SIZE);
						}
					}
				});
			} catch (Exception e) {
				// 事务失败时这一段未被占用，作废它，下次取号重新从数据库加载
				max = curr;
				throw e;
			}
		}
	}

	public String generate(String serialName, Object name, String... args) throws Exception {
		// The default format pads the counter to eight digits, so 42 becomes "00000042".
		return generate(serialName, "%08d", name, args);
	}

	public String generate(String serialName, String format, Object name, String... args) throws Exception {
		String _id = getId(serialName);
		if (_id == null)
			_id = "";
		String str = formatArgs(args) + String.format(format, getNextValue(name));
		// With id "AB01", server number "03", arg "X" and counter 42, the result is
		// "AB0103X00000042"; an unconfigured type adds no id.
		return String.format("%s%s%s", _id, serverNo, str);
	}

	private String formatArgs(String... args) {
		StringBuffer buffer = new StringBuffer();
		for (String arg : args) {
			buffer.append(arg);
		}
		return buffer.toString();
	}
}
