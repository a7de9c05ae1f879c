package com.melvitix.pe.channel.ws.srv;

import java.util.Locale;

/**
 * Chooses the locale of fault messages.
 */
public interface LocaleResolver {
	public Locale resolve(Object params);
}
