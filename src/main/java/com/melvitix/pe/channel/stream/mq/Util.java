/*
 * Builds a StreamContext for the MQ handlers, passing the channel's attribute map both to a new
 * MQClientInfo and as the context's own attributes.
 */
package com.melvitix.pe.channel.stream.mq;

import com.melvitix.pe.channel.stream.StreamContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.util.Map;

public class Util {

	protected static Context createContext(String service, Map header, String tran, SessionManager sessionManager, Channel channel) {
		// channel must be non-null, as getAttributes is called on it directly.
		ClientInfo client = new MQClientInfo(channel.getAttributes());
		return new StreamContext(service, header, tran, sessionManager, client, channel.getAttributes());
	}

}
