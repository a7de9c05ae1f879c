/*
 * Contract for choosing a parser name from the channel and the packet bytes.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;

public interface ParserResolver {
	
	public abstract String getParser(Channel channel, byte[] inBuffer);

}
