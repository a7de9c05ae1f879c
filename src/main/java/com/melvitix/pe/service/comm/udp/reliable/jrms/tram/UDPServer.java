/*
 * Multicast receiver that joins a TRAM group, reads packets on one background thread and passes
 * each one to a Handler chosen by the sender's host address. start builds the socket from the
 * configured group address and port, starts the optional Executor, and then launches the receive
 * loop. dispatch either runs the handler inline or submits it to the Executor. handlePacket wraps
 * the packet in a UDPChannel, collects whatever the handler writes into a byte buffer and, when
 * that buffer is non-empty, builds a reply packet addressed to the sender. Call setHandlerMapping,
 * setMulticastAddress and setPort before start, because the loop and createSocket read them there.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.tram;

import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;
import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.transport.InvalidMulticastAddressException;
import com.sun.multicast.reliable.transport.InvalidTransportProfileException;
import com.sun.multicast.reliable.transport.IrrecoverableDataException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.SessionDoneException;
import com.sun.multicast.reliable.transport.tram.TRAMTransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPServer implements Server {

    private String name;

    private Executor executor;

    private HandlerMapping handlerMapping;

    protected Log log = LogFactory.getLog(getClass());

    private String multicastAddress = "224.100.100.224";

    private int port = 6824;

    private RMPacketSocket socket;

    private int bufferLength= 1024; //1k

    /**
     * Assigns socket only after every step succeeds. On any listed failure the stack trace is
     * printed and socket keeps its previous value, which is null before the first successful call,
     * so callers must check it afterwards.
     */
    private void createSocket() {
        InetAddress group = null;
        TRAMTransportProfile tp = null;
        try {
            group = InetAddress.getByName(multicastAddress);
            tp = new TRAMTransportProfile(group, port);
            tp.setLateJoinPreference(3);
            tp.setMaxDataRate(1000000);
            socket = tp.createRMPacketSocket(2);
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
        log.info("a channel is found");
    }

    public void start() {
        log.info(new StringBuffer("Starting UDP Server: ").append(getName()).toString()); //$NON-NLS-1$
        
        createSocket();
        // If createSocket failed, socket is null, and start logs the failure and returns without
        // starting the executor or the receive thread.
        if (socket == null) {
            log.error("could not create server socket: " + getName());
            return;
        }
        // Starts a supplied Executor only if it is not already running, so an executor that was
        // started elsewhere is reused as it is.
        if (executor != null && !executor.isAlive()) {
            executor.start();
        }
        final Runnable r = new Runnable() {
            public void run() {
                // isAlive always returns true, so this loop keeps receiving for the whole life of
                // the thread.
                while (isAlive()) {
                    try {
                        byte[] buffer = new byte[bufferLength];
                        // Blocks until a packet arrives. The socket field is read again on each
                        // pass, so a socket rebuilt after SessionDoneException is used from the
                        // next iteration on.
                        DatagramPacket packet = socket.receive();
                        // Handlers are looked up by the sender's textual IP, for example 10.0.0.5.
                        // Packets from senders that have no mapping are dropped without any log
                        // entry.
                        Handler h = handlerMapping.getHandler(packet.getAddress()
                                .getHostAddress());
                        if (h == null) {
                            continue;
                        }
                        dispatch(socket, packet, h);
                    }
                    catch (java.io.IOException e) {
                        log.error("socket.receive error", e);
                    }
                    catch (SessionDoneException e) {
                        e.printStackTrace();
                        createSocket();
                    }
                    catch (IrrecoverableDataException e) {
                        e.printStackTrace();
                    }
                    catch (RMException e) {
                        e.printStackTrace();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                socket.close();
            }
        };

        new Thread(r, new StringBuffer(toString()).append("-main").toString()).start(); //$NON-NLS-1$
        log.info(new StringBuffer("Started... ").append(this).toString()); //$NON-NLS-1$
    }

    /**
     * Without an executor, the handler runs on the receive thread, so no further packet is read
     * until it returns. With an executor, the handler runs on a pooled thread, and any
     * InterruptedException from execute reaches the receive loop, which prints it and continues.
     */
    private void dispatch(final RMPacketSocket socket, final DatagramPacket datagramPacket,
            final Handler handler) throws InterruptedException {
        if (executor == null) {
            handlePacket(socket, datagramPacket, handler);
        }
        else {
            final Runnable uc = new Runnable() {
                public void run() {
                    handlePacket(socket, datagramPacket, handler);
                }
            };
            executor.execute(uc);
        }
    }

    /**
     * Reads from the channel see exactly datagramPacket.getLength() bytes. The handler's output
     * goes into bout instead of directly onto the network.
     */
    private void handlePacket(RMPacketSocket socket, DatagramPacket datagramPacket,
            Handler handler) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            UDPChannel c = new UDPChannel(socket,datagramPacket,bout);

            log.error(new StringBuffer("rcv data from:").append(datagramPacket.getAddress()).append(" length:").append(datagramPacket.getLength()).toString());
            handler.handle(c);
            
            
            // An empty buffer means the handler wrote no reply.
            if (bout.size() > 0) {
                byte[] data = bout.toByteArray();
                InetAddress address = datagramPacket.getAddress();
                int port = datagramPacket.getPort();
                new DatagramPacket(data, data.length, address, port);

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer("send to client: ").append(address.getHostAddress()).append(":").append(port).append(" length:").append(data.length).toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        } catch (Exception e) {
            // Any handler exception is logged here, so one bad packet does not end the receive
            // loop or kill an executor thread.
            log.error(new StringBuffer().append(datagramPacket).append(" channel handle error.").toString(), e); //$NON-NLS-1$
        }
    }

    public void restart() {

    }

    public void shutdown() {

    }

    public boolean isAlive() {
        return true;
    }

    public static void main(String[] args) {

    }

    /**
     * @return the executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * @return the handlerMapping
     */
    public HandlerMapping getHandlerMapping() {
        return handlerMapping;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param executor the executor to set
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * @param handlerMapping the handlerMapping to set
     */
    public void setHandlerMapping(HandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the bufferLength
     */
    public int getReceiveBufferLength() {
        return bufferLength;
    }

    /**
     * @param bufferLength the bufferLength to set
     */
    public void setReceiveBufferLength(int bufferLength) {
        this.bufferLength = bufferLength;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
