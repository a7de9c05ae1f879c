/*
 * Builds the StreamContext for DefaultHandler. The channel's attribute map serves both as the
 * source of RMIClientInfo and as the context's attributes, beside the request map.
 */
package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.channel.stream.StreamContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class Util {
	
	protected static Context createContext(String transactionId, Map request,
			String sessionId, SessionManager sessionManager, Channel channel) {

		ClientInfo clientInfo = new RMIClientInfo(channel.getAttributes());

		return new StreamContext(transactionId, request, sessionId,
				sessionManager, clientInfo,channel.getAttributes());
	}
}
