/*
 * Sends byte arrays to a TRAM multicast group. open resolves the configured group address and
 * builds the packet socket for the port. submit waits until at least one receiver has joined and
 * then sends a single packet to the group. close releases the socket. open must run before submit.
 * If setPort or setMulticastAddress is called after open, the socket keeps the old values,
 * although submit addresses packets with the current port.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.tram;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.InvalidTransportProfileException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.tram.TRAMStats;
import com.sun.multicast.reliable.transport.tram.TRAMTransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPTransport implements Transport {

    protected Log log = LogFactory.getLog(getClass());
    private String multicastAddress = "224.100.100.224";

    public UDPTransport() throws SocketException {      
    }
    
    
    private int port = 6824;
    /**
     * Any failure here is printed and leaves socket null, which submit later reports as rm_error.
     */
    public void open() {
        TRAMTransportProfile tp = null;
        try {
      
            groupAddress = InetAddress.getByName(multicastAddress);

            tp = new TRAMTransportProfile(groupAddress,port);
            tp.setLateJoinPreference(3);
            tp.setMaxDataRate(1000000);
            this.socket = tp.createRMPacketSocket(1);

        }
        catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (InvalidMulticastAddressException e) {
            e.printStackTrace();
        }
        catch (InvalidTransportProfileException e) {
            e.printStackTrace();
        }
        catch (UnsupportedException e) {
            e.printStackTrace();
        }
    }
    
    private InetAddress groupAddress;

    private RMPacketSocket socket;
    
    public void close() {
        if (socket != null)
            socket.close();

    }

    public Object submit(Object data) throws CommunicationException {

        if (socket == null)
            throw new CommunicationException("rm_error");
        try {              

            // The outer loop repeats only when the statistics call throws UnsupportedException.
            // The inner loop polls once per second until the receiver count is above zero, so
            // submit can block indefinitely when no receiver is present.
            while (true){
                try {
                    while (true) {
                        TRAMStats stats = (TRAMStats) socket.getRMStatistics();                
                        if (stats.getReceiverCount() > 0) {                    
                            
                            break;
                        }
                        System.out.println("Waiting for a receiver..." + new Date());
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                            // Restores the interrupt flag before turning the interruption into a
                            // CommunicationException, so callers still see the thread as
                            // interrupted.
                            Thread.currentThread().interrupt();
                            throw new CommunicationException("interrupted_error", e);
                        }
                    }
                    break;
                }
                catch(UnsupportedException e){
                    e.printStackTrace();
                }
            }
            // data must be a byte array. The whole array becomes one packet sent to the group
            // address that open resolved.
            byte[] _data = (byte[])data;
            DatagramPacket packet = new DatagramPacket(_data, _data.length, groupAddress, port);
            socket.send(packet);

        }
        catch (SocketException e) {
            throw new CommunicationException("create_datagramsocket_error", e);
        }
        catch (UnknownHostException e) {
            throw new CommunicationException("unknowhost_error", e);
        }
        catch (IOException e) {
            throw new CommunicationException("io_error", e);
        }
        catch (RMException e) {
            throw new CommunicationException("rm_error", e);
        }
        
        // Nothing is read back, so the return value is always null.
        return null;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }
}
