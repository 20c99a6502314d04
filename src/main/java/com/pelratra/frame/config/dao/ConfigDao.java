/*
 * Reads configuration rows from the t_config table.
 */
package com.pelratra.frame.config.dao;

import com.pelratra.frame.config.ConfigModel;
import com.pelratra.frame.dao.BaseDao;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;

import java.util.List;

/**
 * <p>
 * 配置文件访问接口
 * </p>
 */
public class ConfigDao extends BaseDao {

	private final String TABLE = "t_config";

	/**
	 * <p>
	 * 获取所有有效配置项列表
	 * <p>
	 * 
	 * @return 有效配置项列表
	 */
	public List<? extends ConfigModel> listAllConfigs() throws Exception {
		ConfigModel params = new ConfigModel();
		params.setActive(ActiveStateEnum.ACTIVE);
		// Only rows whose active column equals the ACTIVE value set on params are returned, mapped
		// into ConfigModel.
		return xsql.helper().list(ConfigModel.class, TABLE, null, null, null, null, "active=$s{active}", params);
	}
}
