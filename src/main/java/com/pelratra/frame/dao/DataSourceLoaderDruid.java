/*
 * Builds a Druid connection pool from the options under the given prefix: url, user, password and
 * max. When decrypt is set it adds password decryption, then sets timeouts and an idle validation
 * query suited to the driver.
 */
package com.pelratra.frame.dao;

import com.alibaba.druid.pool.DruidDataSource;
import com.pelratra.gray.api.options.Options;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceLoaderDruid implements DataSourceLoader {
	private static final Logger log = LoggerFactory.getLogger(DataSourceLoaderDruid.class);

	@Override
	public DataSource load(String name, String driver, String prefix, Options options, boolean decrypt) throws SQLException {
		String url = options.get(prefix + ".url");
		String user = options.get(prefix + ".user");
		String password = options.get(prefix + ".password");
		int max = options.get(prefix + ".max");
		log.info("数据库连接： " + name);
		log.info("    url: " + url);
		log.info("    user: " + user);
		log.info("    max: " + max);

		DruidDataSource ds = new DruidDataSource();

		// The config filter with config.decrypt=true makes Druid decrypt the stored password
		// before it connects.
		if (decrypt) {
			// 解密数据库密码
			ds.setFilters("config");
			ds.setConnectionProperties("config.decrypt=true");
		}

		ds.setName(name);
		ds.setDriverClassName(driver);
		ds.setUrl(url);
		// An empty or missing user or password is left unset on the pool.
		if (user != null && !user.isEmpty())
			ds.setUsername(user);
		if (password != null && !password.isEmpty())
			ds.setPassword(password);
		ds.setMaxActive(max);
		// 3600 seconds; eviction runs every 60 s and may drop connections idle for 5 min.
		ds.setRemoveAbandonedTimeout(3600);
		ds.setTestWhileIdle(true);
		// Oracle needs FROM DUAL; every other driver gets the bare select.
		if ("oracle.jdbc.driver.OracleDriver".equals(driver))
			ds.setValidationQuery("select 'x' from dual");
		else
			ds.setValidationQuery("select 'x'");
		ds.setTimeBetweenEvictionRunsMillis(60000);
		ds.setMinEvictableIdleTimeMillis(300000);

		return ds;
	}
}
