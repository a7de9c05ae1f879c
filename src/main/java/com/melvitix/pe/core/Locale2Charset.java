/*
 * Maps a Locale to a charset name, with the mode chosen once at class load from the charset
 * property in /locale2charset.properties. If that property says UTF-8 in any case, the table stays
 * null and every locale gets UTF-8. Otherwise a fixed table is built, and lookups rely on Locale
 * equality, so only exact matches hit it.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.common.util.FileProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Locale2Charset
{

	private static final String UTF_8 = "UTF-8";

	private static final String BIG5 = "BIG5";

	private static final String GBK = "GBK";

	private static final String ISO_8859_1 = "8859_1";

	private static Map /*<Locale, String>*/ locale2CharsetName;

	static {
		FileProperties prop = new FileProperties("/locale2charset.properties");
		String value = (String) prop.get("charset");
		// A missing charset property also leads to the table branch.
		if (value != null && value.equalsIgnoreCase(UTF_8)) {
			locale2CharsetName = null;
		} else {
			locale2CharsetName = new HashMap();
			locale2CharsetName.put(Locale.UK, ISO_8859_1);
			locale2CharsetName.put(Locale.US, ISO_8859_1);
			locale2CharsetName.put(Locale.ENGLISH, ISO_8859_1);

			locale2CharsetName.put(Locale.CANADA_FRENCH, ISO_8859_1);
			locale2CharsetName.put(Locale.CANADA, ISO_8859_1);
			locale2CharsetName.put(Locale.FRANCE, ISO_8859_1);
			locale2CharsetName.put(Locale.FRENCH, ISO_8859_1);

			locale2CharsetName.put(Locale.GERMAN, ISO_8859_1);
			locale2CharsetName.put(Locale.GERMANY, ISO_8859_1);

			locale2CharsetName.put(Locale.ITALIAN, ISO_8859_1);
			locale2CharsetName.put(Locale.ITALY, ISO_8859_1);

			locale2CharsetName.put(Locale.JAPAN, "Shift_JIS");
			locale2CharsetName.put(Locale.JAPANESE, "Shift_JIS");

			locale2CharsetName.put(Locale.KOREA, "EUC-KR");
			locale2CharsetName.put(Locale.KOREAN, "EUC-KR");

			locale2CharsetName.put(Locale.PRC, GBK);
			locale2CharsetName.put(Locale.SIMPLIFIED_CHINESE, GBK);

			locale2CharsetName.put(Locale.TRADITIONAL_CHINESE, BIG5);
			locale2CharsetName.put(Locale.TAIWAN, BIG5);

			locale2CharsetName.put(Locale.CHINESE, GBK);
			locale2CharsetName.put(Locale.CHINA, GBK);
		}
	}

	private Locale2Charset()
	{
	}

	public static String getCharset(Locale locale)
	{
		if (locale2CharsetName == null) {
			return UTF_8;
		}
		String charset = (String) locale2CharsetName.get(locale);
		// Unmatched locales fall back to GBK: Locale("en","AU") equals none of UK, US or ENGLISH,
		// so it gets GBK, not 8859_1.
		return (charset == null) ? GBK : charset;
	}

}
