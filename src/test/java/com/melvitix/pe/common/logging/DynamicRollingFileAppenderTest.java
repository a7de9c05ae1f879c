package com.melvitix.pe.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;

/**
 * The logback configuration logging/rolling-logback.xml: one size-rolled file per logger, named by
 * ShortLoggerConverter, lines numbered per level by CountingConverter.
 */
public class DynamicRollingFileAppenderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void rollsBySize() throws Exception {
		System.setProperty("logDir", dir.getRoot().getPath());
		LoggerContext lc = new LoggerContext();
		try {
			JoranConfigurator jc = new JoranConfigurator();
			jc.setContext(lc);
			jc.doConfigure(getClass().getResource("/logging/rolling-logback.xml"));
		} finally {
			System.clearProperty("logDir");
		}
		Logger log = lc.getLogger(getClass().getName());
		for (int i = 0; i < 60; i++) {
			if (i % 3 == 0) {
				log.warn("message " + i + " ..................................");
			} else {
				log.info("message " + i + " ..................................");
			}
		}
		lc.shutdownAndReset();

		String name = dir.getRoot() + "/DynamicRollingFileAppenderTest";
		for (int i = 1; i <= 3; i++) {
			File rolled = new File(name + "." + i + ".log");
			assertTrue(rolled.getName(), rolled.length() >= 1024 && rolled.length() < 1124);
		}
		assertFalse(new File(name + ".4.log").exists());
		assertEquals("5 WARN  DynamicRollingFileAppenderTest - message 12 ..................................",
				lines(name + ".3.log").get(0));
		List active = lines(name + ".log");
		assertEquals("40 INFO  DynamicRollingFileAppenderTest - message 59 ..................................",
				active.get(active.size() - 1));
	}

	private static List lines(String file) throws Exception {
		List list = new ArrayList();
		BufferedReader r = new BufferedReader(new FileReader(file));
		for (String s = r.readLine(); s != null; s = r.readLine()) {
			list.add(s);
		}
		r.close();
		return list;
	}
}
