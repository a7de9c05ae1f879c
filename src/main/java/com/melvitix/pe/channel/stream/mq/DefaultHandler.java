/*
 * Gives the inherited default stream handling an MQ context by delegating to Util.createContext,
 * which wraps the channel's attributes as client information.
 */
package com.melvitix.pe.channel.stream.mq;

import com.melvitix.pe.channel.stream.AbstractDefaultHandler;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class DefaultHandler extends AbstractDefaultHandler {

	protected Context createContext(String service, Map headers, String tran, SessionManager sessionManager, Channel channel) {
		return Util.createContext(service, headers, tran, sessionManager, channel);
	}

}
