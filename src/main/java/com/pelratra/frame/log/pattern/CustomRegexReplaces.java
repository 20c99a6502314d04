package com.pelratra.frame.log.pattern;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.pattern.RegexReplacement;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Log4j plugin element "replaces". It applies a list of RegexReplacement entries to a message.
 */
@Plugin(name = "replaces", category = Node.CATEGORY, printObject = true)
public final class CustomRegexReplaces {

	private static final Logger LOGGER = StatusLogger.getLogger();

	private final RegexReplacement[] replaces;

	private CustomRegexReplaces(final RegexReplacement[] replaces) {
		this.replaces = replaces;
	}

	public String format(String msg) {
		// Replacements run in declared order, each on the previous output, so later patterns see
		// earlier substitutions.
		for (RegexReplacement replace : replaces) {
			msg = replace.format(msg);
		}
		return msg;
	}

	/**
	 * Create a CustomRegexReplaces object with the list of
	 * {@link RegexReplacement} objects.
	 * 
	 * @param replaces
	 *            the list of {@link RegexReplacement} objects
	 * @return a new CustomRegexReplaces object, or null if no replaces are defined
	 */
	@PluginFactory
	public static CustomRegexReplaces createRegexReplacement(
			@PluginElement("replaces") final RegexReplacement[] replaces) {
		// With no nested replacement elements, the factory returns null and no object is built.
		if (replaces == null) {
			LOGGER.info("no replaces is defined");
			return null;
		}
		return new CustomRegexReplaces(replaces);
	}

}
