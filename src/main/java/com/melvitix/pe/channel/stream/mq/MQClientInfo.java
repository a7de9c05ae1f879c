/*
 * Describes an MQ client with fixed protocol, channel and GBK encoding plus the default locale;
 * only the source entries whose keys start with "message." appear as attributes.
 */
package com.melvitix.pe.channel.stream.mq;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MQClientInfo implements ClientInfo {
	private Map source;

	private Map attributes;

	public MQClientInfo(Map source) {
		super();
		// A null source becomes an empty map, so getAttributes then returns an empty map.
		this.source = (source == null) ? new HashMap() : source;
	}

	public String getRemoteAddr() {
		return null;
	}

	public String getRemoteHost() {
		return null;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public String getCharacterEncoding() {
		return "GBK";
	}

	public String getProtocol() {
		return "mq";
	}

	public String getLanguages() {
		return Locale.getDefault().getLanguage();
	}

	public String getClientType() {
		return "mq";
	}

	public Map getAttributes() {
		// Filtered once and cached, so later changes to source are not reflected.
		if (this.attributes == null) {
			Map m = new HashMap();
			for (Iterator it = source.keySet().iterator(); it.hasNext();) {
				Object o = it.next();
				// Every key must be a String, or this cast throws ClassCastException.
				String k = (String) o;
				if (k.startsWith("message.")) {
					m.put(o, source.get(o));
				}
			}
			this.attributes = m;
		}
		return this.attributes;
	}

	public String getChannelId() {
		return "MQ";
	}

}
