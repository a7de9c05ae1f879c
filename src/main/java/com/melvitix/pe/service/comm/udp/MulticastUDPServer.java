/*
 * Replaces the UDP server's socket with a multicast socket bound to the configured port. The
 * socket applies the receive timeout, optionally selects a named interface, and joins the group
 * named by address. closeSocket leaves that group before closing the socket. toString adds the
 * group address to the inherited description.
 */
package com.melvitix.pe.service.comm.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

public class MulticastUDPServer extends UDPServer {
    /**
     * Group host name or address; createSocket and closeSocket each resolve it anew with
     * InetAddress.getByName.
     */
    private String address;

    // the interface (e.g. lo) that joins the group; null leaves the choice to the system
    private String networkInterface;

    /**
     * If setting the timeout, choosing the interface or joining the group throws IOException, the
     * socket is closed before the exception is rethrown, so a failed start does not leave the port
     * bound.
     */
    protected DatagramSocket createSocket() throws SocketException, IOException {
        MulticastSocket socket = new MulticastSocket(this.getPort());
        try {
            socket.setSoTimeout(getSoTimeout());
            if (networkInterface != null)
                socket.setNetworkInterface(NetworkInterface.getByName(networkInterface));
            socket.joinGroup(InetAddress.getByName(address));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * The cast expects the socket made by createSocket above. A failure to leave the group is only
     * logged, and finally still closes the socket.
     */
    protected void closeSocket(DatagramSocket socket) {
        try {
            InetAddress group = InetAddress.getByName(address);
            ((MulticastSocket) socket).leaveGroup(group);
        } catch (Exception e) {
            log.error("destroySocket ", e);
        } finally {
            socket.close();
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

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }
}
