/*
 * Describes the caller to the core as a ClientInfo built over a map, which Util fills with the
 * channel's attributes. Address, host, protocol, client type and channel id are fixed strings, the
 * encoding is always GBK, and locale and language come from the JVM default.
 */
package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.core.ClientInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class RMIClientInfo implements ClientInfo {

	private Map request;
	
	private Map attributes;    

	public RMIClientInfo(Map request) {
		
		// A null map becomes an empty one so getAttributes can iterate without a null check.
		this.request = request == null ? new HashMap() : request;
	}

	public String getRemoteAddr() {

		return "mq";
	}

	public String getRemoteHost() {

		return "mq";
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

		// Built once and cached, so later changes to the map are not seen. Keys must be Strings or
		// the cast fails. Example: {message.id=7, channel.source=x} yields {message.id=7}.
		if (attributes == null) {
			
			Map attrs = new HashMap();

			Iterator i = request.keySet().iterator();

			while (i.hasNext()) {

				String key = (String) i.next();

				if (key.startsWith("message.")) {

					attrs.put(key, request.get(key));
				}
			}
			
			attributes = attrs;
		}

		return attributes;
	}

	public String getChannelId() {
		
		return "MQ";
	}

}
