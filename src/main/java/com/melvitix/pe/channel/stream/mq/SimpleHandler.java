/*
 * Gives the inherited simple stream handling an MQ context by delegating to Util.createContext,
 * matching the default and direct-parse MQ handlers.
 */
package com.melvitix.pe.channel.stream.mq;

import com.melvitix.pe.channel.stream.AbstractSimpleHandler;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class SimpleHandler extends AbstractSimpleHandler {
	protected Context createContext(String service, Map header, String tran, SessionManager sessionManager, Channel channel) {
		return Util.createContext(service, header, tran, sessionManager, channel);
	}

}
