/*
 * Fills XML text templates from bean fields. getXmlTemplate reads a template resource relative to
 * a class. toXml replaces each ${name} placeholder with the value of the field of that name,
 * converted to String and then XML-escaped. Fields come from BeanUtils.getFields3, so inherited
 * fields are matched too.
 */
package com.pelratra.gray.api.util;

import com.pelratra.gray.api.convert.Converter;
import com.pelratra.gray.api.modal.KField;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML 模板工具
 */
public class XmlUtils {
	/**
	 * Placeholder names are word characters only, so ${a-b} is not matched and stays as written.
	 */
	private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");

	/** clazz 旁边的资源 name 的内容（UTF-8），不存在时抛出 IllegalArgumentException */
	public static String getXmlTemplate(Class<?> clazz, String name) {
		// A relative name resolves against the class's package; a name with a leading '/' resolves
		// against the classpath root.
		try (InputStream in = clazz.getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalArgumentException("XML模板文件不存在: " + name + " (" + clazz.getName() + ")");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** 用 bean 的字段值（XML 转义，null 为空串）替换模板中的 ${字段名}，未知字段名保持原样 */
	public static String toXml(Object bean, String template) throws IllegalAccessException {
		Map<String, KField> fields = BeanUtils.getFields3(bean.getClass());
		Converter<String> converter = Converter.getConverter(String.class);
		Matcher m = VAR.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			KField f = fields.get(m.group(1));
			String text = m.group();
			if (f != null) {
				String v = converter.convert(f.field.get(bean), String.class);
				text = v == null ? "" : escape(v);
			}
			// quoteReplacement stops a '$' or '\' inside a value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String escape(String s) {
		// '&' is replaced first so that the ampersands added by the later entities are not escaped
		// again; for example, "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
