package com.melvitix.profile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times one named step from {@link ProfilerFactory#start(String)} to {@link #stop()}; the time is
 * logged at debug level.
 */
public class Profiler {

	private static final Log logger = LogFactory.getLog(Profiler.class);

	private final String name;
	private final long start;

	Profiler(String name) {
		this.name = name;
		this.start = System.currentTimeMillis();
	}

	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug(name + " spent " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
