/*
 * Wraps a received group message as a handler channel: the input is the message buffer, the output
 * is the caller's stream. The sender's group address is stored as the source, and its text form as
 * the IP attribute.
 */
package com.melvitix.pe.service.comm.udp.reliable;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.jgroups.Channel;
import org.jgroups.Message;

public class UDPChannel extends AbstractChannel {
	public UDPChannel(final Channel c, final Message msg, final OutputStream os) {
		super(new ByteArrayInputStream(msg.getBuffer()), os);
		initAttributes(c, msg);
	}

	protected void initAttributes(Channel c, Message message) {
		setAttribute("channel.source", message.getSrc());
		setAttribute("tcpchannel.ip", message.getSrc().toString());
	}
}
