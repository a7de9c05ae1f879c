/*
 * TCP variant of the simple handler, building each request's context through Util from the channel
 * attributes; the two XML framing handlers extend it.
 */
package com.melvitix.pe.channel.stream.tcp;

import com.melvitix.pe.channel.stream.AbstractSimpleHandler;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class SimpleHandler extends AbstractSimpleHandler {

	protected Context createContext(String transactionId,
			Map request, String sessionId, SessionManager sessionManager, Channel channel) {
		return Util.createContext(transactionId, request,
				sessionId, sessionManager, channel);
	}

}
