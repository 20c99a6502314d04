package com.pelratra.frame.dao;

import com.pelratra.gray.api.options.Options;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Used through newInstance when set as jdbc.loader, so it needs a no-arg constructor.
 */
public interface DataSourceLoader {

	/**
	 * @param name
	 *            数据源名
	 * @param driver
	 *            数据库驱动
	 * @param prefix
	 *            数据源配置项前缀
	 * @param options
	 *            配置对象
	 * @return 使用新配置装载的数据源
	 */
	public DataSource load(String name, String driver, String prefix, Options options, boolean decrypt) throws SQLException;
}
