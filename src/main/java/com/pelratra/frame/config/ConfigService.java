/*
 * Loads every active configuration row from ConfigDao into the given Options at startup. Reload
 * runs the same full load again.
 */
package com.pelratra.frame.config;

import com.pelratra.frame.Service;
import com.pelratra.frame.config.dao.ConfigDao;
import com.pelratra.gray.api.options.Options;

import java.util.List;

import javax.annotation.Resource;

/**
 * <p>
 * 配置文件服务
 * </p>
 */
public class ConfigService extends Service {

	@Resource
	private ConfigDao dao;

	@Override
	public String getName() {
		return "配置文件服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		// 全量加载
		load(options);

	}

	@Override
	public void reload(Options options) throws Exception {
		load(options);
	}

	private void load(Options options) throws Exception {
		List<? extends ConfigModel> models = dao.listAllConfigs();
		for (ConfigModel model : models) {
			// Key, type and value are trimmed before adding, so a null in any of them throws and
			// stops the load part-way.
			String key = model.getConfKey().trim();
			String clazz = model.getConfClazz().trim();
			String value = model.getConfValue().trim();
			options.add(key, clazz, value);
		}
	}
}
