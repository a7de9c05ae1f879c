/*
 * Receives UDP datagrams in a background thread and passes each one to a handler, either inline or
 * through an optional executor. start() opens the socket and launches the loop; shutdown() clears
 * the alive flag and closes the socket, which ends a blocked receive so the loop can exit. The
 * handler is the fixed one if set, otherwise one looked up by sender IP. When oneWay is false,
 * whatever the handler writes is sent back to the sender as a single datagram. Packets from the
 * configured local transport's own port on a local address are dropped.
 */
package com.melvitix.pe.service.comm.udp;

import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

public class UDPServer extends DatagramSocketBean implements Server {
	private String name;

	private Executor executor;

	private HandlerMapping handlerMapping;
	
    private DatagramSocket socket;

	/**
	 * Size in bytes of each receive buffer; the bytes of a longer datagram beyond this are dropped
	 * by the socket receive.
	 */
	private int receiveBufferLength = 1024;
	
	/**
	 * -1 leaves the socket's receive buffer at the system default.
	 */
	private int receiveBufferSize = -1;

	private Handler handler;

	/**
	 * When true, handler output is discarded and no reply datagram is sent.
	 */
	private boolean oneWay = true;
	
	/**
	 * Read by the receive loop before each receive; shutdown sets it false.
	 */
	private boolean alive = true;
	
	/**
	 * Transport whose outgoing packets this server ignores, matched by its local port and a local
	 * source address.
	 */
	private UDPTransport localTransport;
	
	/**
	 * Scans the addresses of every network interface on this host, returning true on the first one
	 * equal to the given address.
	 */
	private boolean isLocalAddress(InetAddress address) throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();  
		while(interfaces.hasMoreElements()){
			NetworkInterface networkInterface =  interfaces.nextElement();
			Enumeration<InetAddress> inetEnum = networkInterface.getInetAddresses();
			while(inetEnum.hasMoreElements()){
				InetAddress addr = inetEnum.nextElement();
				if (addr.equals(address))
					return true;
			}
		}
		return false;
	}

	public void start() {
		try {
			socket = createSocket();
			if (this.receiveBufferSize != -1)
				socket.setReceiveBufferSize(receiveBufferSize);
		}catch(SocketException e){
			log.error("could not create server socket.", e);
			return;
		} catch (IOException e) {
			log.error("could not create server socket.", e);
			return;
		}
		
		log.info("Starting UDP Server: " + getName());
		
		// The executor is started here only if it was set and is not already running.
		if (executor != null && !executor.isAlive())
			executor.start();

		Runnable main = new Runnable() {
			public void run() {
				while(isAlive()){
					try {
						// A fresh buffer per packet is needed because, with an executor, the
						// packet is processed on another thread while the loop receives the next
						// one into its own buffer.
						byte[] temp = new byte[receiveBufferLength];
						
						DatagramPacket packet = new DatagramPacket(temp, temp.length);
						socket.receive(packet);
						if (localTransport != null){
							InetAddress address = packet.getAddress();
							int port = packet.getPort();
							
							// skip packets sent by the local transport of this host
							if (localTransport.getLocalPort() == port && isLocalAddress(address)){
								if (log.isDebugEnabled()){
									log.debug("ignore event from self");
								}
								continue;
							}
						}
						// A fixed handler takes priority; otherwise the mapping is asked using the
						// sender's IP text, and a packet with no handler is dropped silently.
						Handler handler  = getHandler();
						if (handler == null)
							handler = handlerMapping.getHandler(packet.getAddress().getHostAddress());
						if (handler != null)
							dispatch(socket, packet, handler);
					} catch (IOException e) {
						// After shutdown closes the socket, receive fails here; the loop then sees
						// alive false and exits.
						log.error("socket.receive error", e);
					} catch (InterruptedException e) {
						log.error(executor + " interupted error", e);
					}
				}
				closeSocket(socket);
			}
		};

		Thread mainlooop = new Thread(main, toString() + "-main");
		mainlooop.start();
	
		log.info("Started... " + this);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name != null ? name : super.toString()).append(": ").append("port=").append(getPort()).append(";");
		return sb.toString();
	}

	/**
	 * Without an executor the packet is handled on the receive thread, so the next receive waits
	 * until the handler returns.
	 */
	private void dispatch(final DatagramSocket socket, final DatagramPacket datagramPacket, final Handler handler) throws InterruptedException {
		if (executor == null) {
			process(socket, datagramPacket, handler);
		} else {
			Runnable r = new Runnable() {
				public void run() {
					process(socket, datagramPacket, handler);
				}
			};
			executor.execute(r);
		}
	}

	private void process(DatagramSocket socket, DatagramPacket datagramPacket, Handler handler) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Header length 0: the handler sees the whole payload.
			UDPChannel channel = new UDPChannel(socket, datagramPacket, bos, 0);
			handler.handle(channel);
			if (oneWay){
				return;
			}else{
		        // A reply goes back only if the handler wrote at least one byte, sent to the
		        // address and port the request came from.
		        if (bos.size() > 0){
		            byte[] data = bos.toByteArray();
		        	InetAddress ipaddr = datagramPacket.getAddress();
		        	int port = datagramPacket.getPort();
		            socket.send(new DatagramPacket(data,data.length, ipaddr, port));
		            if (log.isDebugEnabled()){
		            	log.debug("send to client: " + ipaddr.getHostAddress() + ":" + port + " length:" + data.length);
		            }
		        }
			}
		} catch (Exception e) {
			try{
				// On any handler or send failure the raw payload is written to a new temp file
				// under /tmp before the error is logged.
				FileOutputStream out = new FileOutputStream(Files.createTempFile(Paths.get("/tmp"), String.valueOf(System.currentTimeMillis()), ".txt").toFile());
				out.write(datagramPacket.getData(), 0, datagramPacket.getLength());
				out.close();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			log.error("name: " + name + " " + datagramPacket.getSocketAddress() + " channel handle error.", e);
		}
	}

	public void restart() {
		
	}
	
	/**
	 * Closing the socket here is what unblocks the receive loop; the executor is shut down
	 * afterwards and an interrupt is re-flagged on the current thread.
	 */
	public void shutdown(){
		alive = false;
		log.info("shutdown: " + name);
		if (socket != null)
			socket.close();

		if (executor != null && executor.isAlive())
			try {
				executor.shutdown();
			} catch (InterruptedException e) {
				log.error("close executor", e);
				Thread.currentThread().interrupt();
			}
	}
	
	public boolean isAlive(){
		return alive;
	}
	
	public static void main(String[] args) {
	}

	public Executor getExecutor() {
		return executor;
	}

	public HandlerMapping getHandlerMapping() {
		return handlerMapping;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setHandlerMapping(HandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getReceiveBufferLength() {
		return receiveBufferLength;
	}

	public void setReceiveBufferLength(int receiveBufferLength) {
		this.receiveBufferLength = receiveBufferLength;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setOneWay(boolean oneWay){
		this.oneWay = oneWay;
	}
	
	public void setIgnoreLocalTransport(UDPTransport transport){
		this.localTransport = transport;
	}
	
	public void setReceiveBufferSize(int value) {
		this.receiveBufferSize = value;
	}

}
