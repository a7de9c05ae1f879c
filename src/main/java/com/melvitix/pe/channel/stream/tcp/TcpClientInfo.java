/*
 * Exposes a channel attribute map as client info. Connection details come from "tcpchannel." keys,
 * the other values come from fixed keys, and a null map is treated as empty.
 */
package com.melvitix.pe.channel.stream.tcp;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TcpClientInfo implements ClientInfo {

	private Map request;
	private Map attributes;

	public static String LOCALE = "locale";
	public static String CHARACTER_ENCODING = "encoding";
	public static String LANGUAGES = "languages";
	public static String CLIENT = "agent";
	
	public TcpClientInfo(Map request) {
		this.request = request == null ? new HashMap() : request;
	}

	public String getRemoteAddr() {
		return (String) request.get("tcpchannel.ip");
	}

	public String getRemoteHost() {
		return (String) request.get("tcpchannel.host");
	}

	public Locale getLocale() {
		return (Locale) request.get(LOCALE);
	}

	public String getCharacterEncoding() {
		return (String) request.get(CHARACTER_ENCODING);
	}

	public String getProtocol() {
		// Only the String "true" under "tcpchannel.ssl" selects "tcps"; a Boolean.TRUE value still
		// gives "tcp".
		if ("true".equals(request.get("tcpchannel.ssl")))
			return "tcps";
		else
			return "tcp";
	}

	public String getLanguages() {
		return (String) request.get(LANGUAGES);
	}

	public String getClientType() {
		return (String) request.get(CLIENT);
	}

	
	public Map getAttributes() {
		// The map is built once, on the first call, from keys starting with "tcpchannel."; later
		// changes to the request map are not reflected. Every key must be a String, or the cast
		// fails.
		if (attributes == null) {
			Map attrs = new HashMap();
			for (Iterator i = request.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if (key.startsWith("tcpchannel."))
					attrs.put(key, request.get(key));
			}
			this.attributes = attrs;
		}
		return attributes;
	}

	public String getChannelId() {
		return "TCP";
	}

}
