package com.melvitix.pe.channel.http.tag.ext;

import java.util.regex.Matcher;

import org.springframework.web.util.HtmlUtils;

/**
 * Escapes text for the places the populate tag writes it into: HTML text and attribute values,
 * and replacement strings of regular expressions.
 */
public final class EscapeChars {

	private EscapeChars() {
	}

	/**
	 * HTML-escapes the text (&lt; &gt; &amp; &quot; and the other HTML character entities); null gives
	 * an empty string.
	 */
	public static String forHTML(String aText) {
		return aText == null ? "" : HtmlUtils.htmlEscape(aText);
	}

	/**
	 * Quotes '\' and '$' so the text is taken literally as a regex replacement.
	 */
	public static String forRegex(String aText) {
		return Matcher.quoteReplacement(aText);
	}
}
