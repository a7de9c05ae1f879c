/*
 * Creates a StreamContext for TCP requests, using the channel's attribute map both as the source
 * of client info and as the request attributes.
 */
package com.melvitix.pe.channel.stream.tcp;

import com.melvitix.pe.channel.stream.StreamContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class Util {
	protected static Context createContext(String transactionId,
			Map request, String sessionId, SessionManager sessionManager,
			Channel channel) {
		ClientInfo clientInfo = new TcpClientInfo(channel
				.getAttributes());
		return new StreamContext(transactionId, request, sessionId,
				sessionManager, clientInfo, channel.getAttributes());
	}


}
