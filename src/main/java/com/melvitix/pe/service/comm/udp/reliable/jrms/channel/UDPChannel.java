/*
 * Wraps one received multicast packet as a channel for a handler. Reads come from the first
 * getLength() bytes of the packet's buffer, replies go to the given stream, and the sender's host
 * address and port are stored as the tcpchannel attributes.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.channel;

import com.melvitix.pe.service.comm.AbstractChannel;
import com.sun.multicast.reliable.transport.RMPacketSocket;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

public class UDPChannel extends AbstractChannel {
	public UDPChannel(RMPacketSocket socket,DatagramPacket packet,OutputStream out){
		super(new ByteArrayInputStream(packet.getData(),0,packet.getLength()), out);
		initAttributes(socket,packet);
	}
	protected void initAttributes(RMPacketSocket socket,DatagramPacket packet){
		setAttribute("tcpchannel.ip", packet.getAddress().getHostAddress());
		setAttribute("tcpchannel.port", new Integer(packet.getPort()));
	}
	
}
