/*
 * Locale resolver that ignores its argument and always returns one configured locale, which is
 * Simplified Chinese unless set otherwise.
 */
package com.melvitix.pe.channel.ws.srv;

import java.util.Locale;

public class DefaultLocaleResolver implements LocaleResolver {

	private Locale locale = Locale.SIMPLIFIED_CHINESE;

	public Locale resolve(Object params) {
		return this.locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
