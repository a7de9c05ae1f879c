/*
 * Wraps one received datagram as a handler channel. The channel's input is the packet payload
 * after a fixed-length header, and its output is the stream the caller supplies. The sender and
 * local endpoint are stored as attributes that handlers can read.
 */
package com.melvitix.pe.service.comm.udp;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPChannel extends AbstractChannel {
	public UDPChannel(final DatagramSocket socket, final DatagramPacket datagramPacket, final OutputStream os, final int headerLength) {
		// The stream reads only the received bytes after the header: a 100-byte datagram with
		// headerLength 4 yields 96 bytes, starting at offset 4 of the packet buffer.
		super(new ByteArrayInputStream(datagramPacket.getData(), headerLength, datagramPacket.getLength() - headerLength), os);
		initAttributes(socket, datagramPacket);
	}

	protected void initAttributes(DatagramSocket socket, DatagramPacket datagramPacket) {
		setAttribute("channel.source", datagramPacket.getSocketAddress());
		setAttribute("tcpchannel.ip", datagramPacket.getAddress().getHostAddress());
		// The local port comes from the receiving socket, not from the packet.
		setAttribute("tcpchannel.localport", new Integer(socket.getLocalPort()));
		setAttribute("tcpchannel.port", new Integer(datagramPacket.getPort()));
	}
}
