/*
 * Log4j plugin layout with two stages. It first renders each event through an inner PatternLayout,
 * then, if a replaces child element was configured, runs the rendered text through
 * CustomRegexReplaces.format. Log4j builds it through the createLayout factory from the pattern
 * attribute, the active configuration and the optional child element. The constructor is private,
 * so the factory is the only way to create it.
 */
package com.pelratra.frame.log.pattern;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j layout "ReplacesPatternLayout": formats each event with a PatternLayout of the given pattern, then passes
 * the text through the "replaces" element when one is given.
 */
@Plugin(name = "ReplacesPatternLayout", category = Node.CATEGORY, elementType = Layout.ELEMENT_TYPE, printObject = true)
public final class ReplacesPatternLayout extends AbstractStringLayout {

	private final PatternLayout layout;

	private final CustomRegexReplaces replaces;

	private ReplacesPatternLayout(final PatternLayout layout, final CustomRegexReplaces replaces) {
		// Takes the inner layout's charset, so the bytes this string layout encodes match what the
		// pattern layout was built for.
		super(layout.getCharset());
		this.layout = layout;
		this.replaces = replaces;
	}

	@Override
	public String toSerializable(final LogEvent event) {
		String msg = layout.toSerializable(event);
		// replaces is null when no child element was configured, and the formatted line then
		// passes through unchanged.
		return replaces == null ? msg : replaces.format(msg);
	}

	@PluginFactory
	public static ReplacesPatternLayout createLayout(
			@PluginAttribute(value = "pattern", defaultString = PatternLayout.DEFAULT_CONVERSION_PATTERN) final String pattern,
			@PluginConfiguration final Configuration config,
			@PluginElement("replaces") final CustomRegexReplaces replaces) {
		// Without a pattern attribute, the Log4j default conversion pattern is used. The inner
		// layout is built against the same configuration as the rest of logging.
		return new ReplacesPatternLayout(PatternLayout.newBuilder().withPattern(pattern).withConfiguration(config).build(),
				replaces);
	}

}
