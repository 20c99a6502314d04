/*
 * Maps each Executor class to the JSON field list, subset field list and XML template it is
 * serialized with, as read from options. initialize and reload both rebuild these maps through
 * load(). The serialize and buildingXml methods look up the settings for a class and pass them to
 * JsonUtils or XmlUtils. Field lists and templates fall back to service-wide defaults, but subsets
 * do not.
 */
package com.pelratra.frame.serialize;

import com.pelratra.frame.Service;
import com.pelratra.frame.action.Executor;
import com.pelratra.frame.dto.BaseDTO;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.JsonUtils;
import com.pelratra.gray.api.util.XmlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 序列化服务
 * 
 */
public class SerializeService extends Service {
	/**
	 * Each map is built as a new local map in load() and then assigned whole, so readers of the
	 * volatile field see either the old map or the new one.
	 */
	private volatile Map<Class<? extends Executor>, String> templates;
	private volatile Map<Class<? extends Executor>, String[]> serializeFields;
	private volatile Map<Class<? extends Executor>, String[]> serializeSubsets;
	private String[] defaultFields;
	private String defaultTemplate;

	@Override
	public String getName() {
		return "序列化服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		load(options);
	}

	@Override
	public void reload(Options options) throws Exception {
		load(options);
	}

	/**
	 * 加载
	 * 
	 * @param options
	 * @throws Exception
	 */
	private void load(Options options) throws Exception {
		Map<Class<? extends Executor>, String> templates = new HashMap<>();
		Map<Class<? extends Executor>, String[]> serializeFields = new HashMap<>();
		Map<Class<? extends Executor>, String[]> serializeSubsets = new HashMap<>();
		// Entries are numbered 1 to count, and gaps are skipped. With no setting, indexes up to
		// 100 are scanned.
		int count = options.get("serialize.count", 100);
		String defaultFields = options.get("serialize.default.fields", null);
		if (defaultFields != null) {
			// Splits on commas with any spaces or tabs around them, so "a, b\t,c" gives a, b and
			// c. Whitespace at either end of the string is kept.
			this.defaultFields = defaultFields.split("[ \t]*,[ \t]*");
		}
		String defaultTemplate = options.get("serialize.default.template", null);
		if (defaultTemplate != null) {
			Class<?> clazz = options.get("serialize.default.template.path",
					null);
			// The class only locates the template file, so a default template without it cannot be
			// loaded.
			if (clazz == null)
				throw new Exception("请配置默认XML模板文件包路径信息");
			this.defaultTemplate = XmlUtils.getXmlTemplate(clazz,
					defaultTemplate);
		}
		for (int idx = 1; idx <= count; idx++) {
			@SuppressWarnings("unchecked")
			Class<? extends Executor> clazz = options.get(
					"serialize." + idx + ".class", null);
			if (clazz == null) {
				continue;
			}
			// An option can name any class, so the Executor check happens here at run time and not
			// through the generic type.
			if (!Executor.class.isAssignableFrom(clazz)) {
				throw new Exception("序列化接口必须是Executor的派生类: "
						+ clazz.getName());
			}
			String template = options.get("serialize." + idx + ".template",
					null);
			if (template != null) {
				// The loaded template is discarded here. The map keeps only the file name, and
				// getSerializeTemplate loads it again on each call.
				XmlUtils.getXmlTemplate(clazz, template);
				templates.put(clazz, template);
			}
			String fields = options.get("serialize." + idx + ".fields", null);
			if (fields != null) {
				serializeFields.put(clazz, fields.split("[ \t]*,[ \t]*"));
				String subset = options
						.get("serialize." + idx + ".subset", null);
				// A subset is read only when fields are set for the same index.
				if (subset != null)
					serializeSubsets.put(clazz, subset.split("[ \t]*,[ \t]*"));
			}
		}
		this.templates = templates;
		this.serializeFields = serializeFields;
		this.serializeSubsets = serializeSubsets;
	}

	/**
	 * 查询指定接口类使用的序列化字段列表
	 * 
	 * @param clazz
	 * @return
	 */
	public String[] getSerializeFields(Class<? extends Executor> clazz) {
		String[] fields = serializeFields.get(clazz);
		// A class with no list, or an empty one, gets the default list, which is null if none was
		// configured.
		if (fields == null || fields.length == 0)
			fields = defaultFields;
		return fields;
	}

	/**
	 * 查询指定接口类使用的子集序列化字段列表
	 * 
	 * @param clazz
	 * @return
	 */
	public String[] getSerializeSubset(Class<? extends Executor> clazz) {
		// No default applies, so this returns null for a class without a subset.
		return serializeSubsets.get(clazz);
	}

	/**
	 * 查询指定接口类使用的序列化模板
	 * 
	 * @param clazz
	 * @return
	 */
	public String getSerializeTemplate(Class<? extends Executor> clazz) {
		String file = templates.get(clazz);
		if (file == null || file.isEmpty())
			return defaultTemplate;
		// The default template is stored already loaded, while a per-class template is loaded from
		// its file name on each call.
		return XmlUtils.getXmlTemplate(clazz, file);
	}

	/**
	 * JSON序列化
	 * 
	 * @param t
	 *            --对象
	 * @param clazz
	 *            --接口类
	 * @return
	 */
	public <T extends BaseDTO> String serialize(T t,
			Class<? extends Executor> clazz) {
		return JsonUtils.objectToJson(t, getSerializeFields(clazz));
	}

	/**
	 * JSON子序列化
	 * 
	 * @param t
	 *            --对象
	 * @param action
	 *            --接口类
	 * @return
	 */
	public <T extends BaseDTO> String serializeSubset(T t,
			Class<? extends Executor> action) {
		return JsonUtils.objectToJson(t, getSerializeSubset(action));
	}

	/**
	 * JSON序列化
	 * 
	 * @param t
	 *            --对象
	 * @param clazz
	 *            --接口类
	 * @return
	 */
	public <T extends BaseDTO> String serialize(List<? extends T> t,
			Class<? extends Executor> clazz) {
		return JsonUtils.objectToJson(t, getSerializeFields(clazz));
	}

	/**
	 * JSON子序列化
	 * 
	 * @param t
	 *            --对象
	 * @param action
	 *            --父接口
	 * @return
	 */
	public <T extends BaseDTO> String serializeSubset(List<? extends T> t,
			Class<T> clazz, Class<? extends Executor> action) {
		return JsonUtils.objectToJson(t, clazz, getSerializeSubset(action));
	}

	/**
	 * XML序列化
	 * 
	 * @param t
	 *            --对象
	 * @param clazz
	 *            --接口类
	 * @return
	 * @throws Exception
	 */
	public <T extends BaseDTO> String buildingXml(T t,
			Class<? extends Executor> clazz) throws Exception {
		return XmlUtils.toXml(t, getSerializeTemplate(clazz));
	}
}
