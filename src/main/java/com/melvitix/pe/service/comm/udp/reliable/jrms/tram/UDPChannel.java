/*
 * Adapts one received multicast packet into a channel: only the packet's valid bytes become the
 * input stream, the caller's stream collects any reply, and the sender's IP and port are stored as
 * attributes for handlers.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.tram;

import com.melvitix.pe.service.comm.AbstractChannel;
import com.sun.multicast.reliable.transport.RMPacketSocket;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

public class UDPChannel extends AbstractChannel {

    
    
    public UDPChannel(RMPacketSocket socket, DatagramPacket datagramPacket, OutputStream out) {
        super(new ByteArrayInputStream(datagramPacket.getData(), 0,datagramPacket.getLength()),
                out);
        initAttributes(socket, datagramPacket);
    }


    protected void initAttributes(RMPacketSocket ds, DatagramPacket datagramPacket) {
        setAttribute("tcpchannel.ip", datagramPacket.getAddress().getHostAddress());
        setAttribute("tcpchannel.port", new Integer(datagramPacket.getPort()));
    }
}
