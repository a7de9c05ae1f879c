package com.melvitix.pe.service.comm.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class MulticastUDPServer extends UDPServer {
    private String address;

    protected DatagramSocket createSocket() throws SocketException, IOException {
        MulticastSocket socket = new MulticastSocket(this.getPort());
        socket.setSoTimeout(getSoTimeout());
        socket.joinGroup(InetAddress.getByName(address));
        return socket;
    }

    protected void closeSocket(DatagramSocket socket) {
        try {
            InetAddress group = InetAddress.getByName(address);
            ((MulticastSocket) socket).leaveGroup(group);
            socket.close();
        } catch (Exception e) {
            log.error("destroySocket ", e);
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String multicastAddress) {
        this.address = multicastAddress;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" Multicast Address=").append(address).append(";");
        return sb.toString();
    }
}
