/*
 * Logs one line through a log4j context built from replaces.xml, then reads the file it wrote. The
 * test expects the card number replaced by *** while the logger name and the rest of the message
 * stay.
 */
package com.pelratra.frame.log.pattern;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.Test;

public class CustomRegexReplacesTest {
	@Test
	public void masksLoggedLineInOrder() throws Exception {
		LoggerContext ctx = Configurator.initialize("replaces", "classpath:com/pelratra/frame/log/pattern/replaces.xml");
		ctx.getLogger("pay").info("card 6222020200112233445 ok");
		// Stopping the context stops its appenders, so the log file is complete before it is read.
		ctx.stop();
		assertEquals("pay card *** ok\n", new String(Files.readAllBytes(Paths.get("target/replaces.log")), "UTF-8"));
	}
}
