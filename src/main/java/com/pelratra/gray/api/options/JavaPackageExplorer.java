/*
 * Finds resource names under a package by asking the class loader for every root URL of the
 * package path. File roots are walked as directories, recursively, and jar roots are read through
 * their entry list; other URL protocols are ignored. Names are slash-separated paths gathered in a
 * TreeSet, so the same name from two roots is kept once and the result is sorted. listAllClasses
 * always scans for .class, whatever suffix was given, and turns each name into a dotted class
 * name; listAllFiles uses the configured suffix.
 */
package com.pelratra.gray.api.options;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 在类路径（目录与 jar）中列出某个包及其子包下的类或资源文件
 */
public class JavaPackageExplorer {
	private final String path;
	private final String suffix;

	public JavaPackageExplorer(String pkg) {
		this(pkg, ".class");
	}

	public JavaPackageExplorer(String pkg, String suffix) {
		// Slashes are used because class loader resource paths and jar entry names are separated
		// by '/'; for example, com.a.b becomes com/a/b.
		this.path = pkg.replace('.', '/');
		this.suffix = suffix;
	}

	/** 包及子包下的类的完整类名（不含内部类） */
	public List<String> listAllClasses() throws IOException {
		List<String> classes = new ArrayList<>();
		for (String name : scan(".class")) {
			// Names containing '$' belong to nested or anonymous classes, so they are dropped.
			if (name.indexOf('$') < 0) {
				// Strips the six characters of ".class" and turns slashes into dots, so
				// com/x/A.class becomes com.x.A.
				classes.add(name.substring(0, name.length() - 6).replace('/', '.'));
			}
		}
		return classes;
	}

	/** 包及子包下以 suffix 结尾的资源名，如 com/pelratra/pay/action/x_procotol.xml */
	public List<String> listAllFiles() throws IOException {
		return new ArrayList<>(scan(suffix));
	}

	static ClassLoader classLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader;
		// OptionLoader and Options load through the same method.
		return cl != null ? cl : JavaPackageExplorer.class.getClassLoader();
	}

	private Set<String> scan(String suffix) throws IOException {
		Set<String> names = new TreeSet<>();
		Enumeration<URL> urls = classLoader().getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				try {
					scanDir(new File(url.toURI()), path, suffix, names);
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String name = e.nextElement().getName();
						// The trailing '/' stops a sibling such as com/ab from matching the path
						// com/a.
						if (name.startsWith(path + "/") && name.endsWith(suffix)) {
							names.add(name);
						}
					}
				}
			}
		}
		return names;
	}

	private static void scanDir(File dir, String prefix, String suffix, Set<String> names) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory; that directory then adds
		// nothing.
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = prefix + "/" + f.getName();
			if (f.isDirectory()) {
				scanDir(f, name, suffix, names);
			} else if (name.endsWith(suffix)) {
				names.add(name);
			}
		}
	}
}
