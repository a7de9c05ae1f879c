package com.melvitix.pe.common.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.LoggingEvent;

public class ShortLoggerConverter extends ClassicConverter {
	public String convert(LoggingEvent eventObject) {
		LoggingEvent event = eventObject;
		// Example: "com.melvitix.pe.Foo" gives "Foo"; a name without a dot is returned whole, and a
		// trailing dot gives an empty string.
		String name = event.getLoggerRemoteView().getName();
		int dotIndex = name.lastIndexOf('.');

		return dotIndex != -1 ? name.substring(dotIndex + 1) : name;
	}
}
