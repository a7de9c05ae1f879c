/*
 * Contract for recognizing ping packets and answering them on the channel.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;

public interface PingHandler {
	boolean isPing(byte [] buffer);
	void handlePing(Channel channel,byte [] buffer);
}
