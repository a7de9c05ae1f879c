/*
 * Logback converter that keeps a running count per level and renders the updated count for INFO,
 * WARN and ERROR events.
 */
package com.melvitix.pe.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.LoggingEvent;

/**
 * 这是一个Logback的incremental ClassicConverter.
 * 按级别(INFO/WARN/ERROR)累计日志条数并输出当前级别的计数.
 * 
 * 
 */
public class CountingConverter extends ClassicConverter {

	private int infoCount;
	private int warnCount;
	private int errorCount;

	public String convert(Object event) {
		LoggingEvent loggingEvent = (LoggingEvent) event;
		String count = "";
		// Each level has its own counter: after two INFO events, a first WARN renders 1 and the
		// next INFO renders 3.
		switch (loggingEvent.getLevel().toInt()) {
			case Level.INFO_INT :
				synchronized (this) {
					infoCount++;
				}
				count = new StringBuffer().append(infoCount).toString();
				break;
			case Level.WARN_INT :
				synchronized (this) {
					warnCount++;
				}
				count = new StringBuffer().append(warnCount).toString();
				break;
			case Level.ERROR_INT :
				synchronized (this) {
					errorCount++;
				}
				count = new StringBuffer().append(errorCount).toString();
				break;

		}

		// Other levels such as DEBUG match no case, so they are not counted and render as an empty
		// string.
		return count;
	}
}
