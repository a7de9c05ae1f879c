/*
 * Gives the inherited direct-parse stream handling an MQ context through Util.createContext, so it
 * gets the same client information and attributes as the other MQ handlers.
 */
package com.melvitix.pe.channel.stream.mq;

import com.melvitix.pe.channel.stream.AbstractDirectParseHandler;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class DirectParseHandler extends AbstractDirectParseHandler {

	protected Context createContext(String serviceId, Map header, String tranCode, SessionManager sessionManager, Channel channel) {
		return Util.createContext(serviceId, header, tranCode, sessionManager, channel);
	}

}
