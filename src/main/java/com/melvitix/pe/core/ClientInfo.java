package com.melvitix.pe.core;

import java.util.Locale;
import java.util.Map;

/**
 * What a channel knows of the client that sent a request.
 */
public interface ClientInfo {

	public String getRemoteAddr();

	public String getRemoteHost();

	public Locale getLocale();

	public String getCharacterEncoding();

	public String getProtocol();

	public String getLanguages();

	public String getClientType();

	public Map getAttributes();

	/**
	 * The channel the request came in on; commands may be limited to some channels.
	 */
	public String getChannelId();
}
