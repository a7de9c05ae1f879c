/*
 * Renders a running per-level count for INFO, WARN and ERROR events, so the first WARN prints "1"
 * and the next "2"; events at any other level print an empty string and change no counter.
 */
package com.melvitix.pe.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.LoggingEvent;

public class CountingConverter extends ClassicConverter {

	private int info = 0, warning = 0, error = 0;

	public String convert(LoggingEvent eventObject) {
		LoggingEvent event = eventObject;
		String ret = "";

		// Each increment is done under this object's lock so events logged from several threads
		// never get the same number.
		switch (event.getLevel().toInt()) {
		case Level.INFO_INT:
			synchronized (this) {
				ret = "" + (++this.info);
			}
			break;

		case Level.WARN_INT:
			synchronized (this) {
				ret = "" + (++this.warning);
			}
			break;

		case Level.ERROR_INT:
			synchronized (this) {
				ret = "" + (++this.error);
			}
			break;
		}

		return ret;
	}
}
