/*
 * Wraps one received JGroups message as a channel: the message payload becomes the input stream,
 * replies go to the supplied output stream, and the sender address is stored under two attributes.
 */
package com.melvitix.pe.service.comm.udp.reliable;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.jgroups.Channel;
import org.jgroups.Message;

/**
 * UDP channel over a received JGroups message.
 * 
 */
public class UDPChannel extends AbstractChannel {

	public UDPChannel(Channel channel, Message message, OutputStream os) {
		super(new ByteArrayInputStream(message.getBuffer()), os);
		initAttributes(channel, message);
	}

	protected void initAttributes(Channel channel, Message message) {
		setAttribute("channel.source", message.getSrc() );
		
	    setAttribute("tcpchannel.ip", message.getSrc().toString() );
	}
}
