package com.pelratra.frame.log.pattern;

import static org.junit.Assert.*;

import java.util.regex.Pattern;

import org.apache.logging.log4j.core.pattern.RegexReplacement;
import org.junit.Test;

public class CustomRegexReplacesTest {
	@Test
	public void appliesReplacementsInOrder() {
		CustomRegexReplaces replaces = CustomRegexReplaces.createRegexReplacement(new RegexReplacement[] {
				RegexReplacement.createRegexReplacement(Pattern.compile("a"), "b"),
				RegexReplacement.createRegexReplacement(Pattern.compile("b"), "c") });
		assertEquals("ccd", replaces.format("abd"));
		assertNull(CustomRegexReplaces.createRegexReplacement(null));
	}
}
