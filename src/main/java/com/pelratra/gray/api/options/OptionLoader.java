/*
 * Collects configuration file URLs from directories or classpath packages, then load parses them
 * with dom4j in the order they were added. Each option element goes into one Options, and because
 * Options.add replaces by key, a file added later wins over an earlier one for the same key.
 */
package com.pelratra.gray.api.options;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 从配置文件加载 Options。文件格式：
 * <pre>
 * &lt;options&gt;
 *   &lt;option key="redis.port" class="Integer" value="6379"/&gt;
 * &lt;/options&gt;
 * </pre>
 * 根节点不是 options 的 XML 文件被忽略；后加入的文件覆盖同名配置
 */
public class OptionLoader {
	private final List<URL> files = new ArrayList<>();

	/** 目录下所有 *.xml 配置文件（按文件名排序） */
	public void add(File dir) throws IOException {
		File[] xmls = dir.listFiles((d, name) -> name.endsWith(".xml"));
		// A missing path and a path that is not a directory both give null here.
		if (xmls == null) {
			throw new FileNotFoundException("配置目录不存在: " + dir.getAbsolutePath());
		}
		// Sorting by path gives a fixed order, and that order decides which file overrides
		// another.
		Arrays.sort(xmls);
		for (File f : xmls) {
			files.add(f.toURI().toURL());
		}
	}

	/** 类路径中该包（含子包）下的 *.xml 配置文件 */
	public void add(String pkg) throws IOException {
		for (String name : new JavaPackageExplorer(pkg, ".xml").listAllFiles()) {
			// Each name comes from the same loader's scan, so resolving it again here finds a
			// matching resource.
			files.add(JavaPackageExplorer.classLoader().getResource(name));
		}
	}

	public Options load() throws Exception {
		Options options = new Options();
		SAXReader reader = new SAXReader();
		for (URL url : files) {
			Document doc = reader.read(url);
			Element root = doc.getRootElement();
			if (!"options".equals(root.getName())) {
				continue;
			}
			for (Element e : root.elements("option")) {
				// A missing attribute arrives as null; a null class attribute makes Options.add
				// throw.
				options.add(e.attributeValue("key"), e.attributeValue("class"), e.attributeValue("value"));
			}
		}
		return options;
	}
}
