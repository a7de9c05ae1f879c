/*
 * Joins a reliable multicast group over LRMP as a receiver and passes each incoming packet to a
 * handler. start builds a receiver-mode socket directly from a transport profile for the
 * configured group address and port, then runs a receive loop on its own thread. Packets are
 * routed by the sender's host address through the handler mapping, then handled inline or on the
 * executor. A shared counter of handled packets is printed at every multiple of 500.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.lrmp;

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
import com.sun.multicast.reliable.transport.lrmp.LRMPTransportProfile;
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

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Must match the address and port the sending transport uses; both are read only when start
	 * creates the socket.
	 */
	private String multicastAddress = "224.100.100.224";

	private int port = 6824;

	private RMPacketSocket socket;

	private int receiveBufferLength = 1024;

	/**
	 * Joins the multicast group as a receiver. Failures are printed, and start() then returns
	 * without a receive loop.
	 */
	private void createSocket() {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(multicastAddress);
			LRMPTransportProfile transPro = new LRMPTransportProfile(address,
					port);
			transPro.setMaxDataRate(1000000L);

			// 2 = receiver mode
			socket = transPro.createRMPacketSocket(2);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidMulticastAddressException e) {
			e.printStackTrace();
		} catch (InvalidTransportProfileException e) {
			e.printStackTrace();
		} catch (UnsupportedException e) {
			e.printStackTrace();
		}
		// Logged whether or not the socket was created.
		log.warn("create Socket");
	}
	
	/**
	 * Shared by every handling thread and updated only inside synchronized(this).
	 */
	private int counter=0;

	/**
	 * Creates the socket and starts the receive loop.
	 * 
	 */
	public void start() {
		log.info("Starting UDP Server: " + getName());

		createSocket();
		if (socket == null) {
			log.error("could not create server socket: " + getName());
			return;
		}

		// A supplied executor is started only if it is not already running.
		if (executor != null && !executor.isAlive()) {
			executor.start();
		}

		Runnable task = new Runnable() {
			public void run() {
				while (isAlive()) {
					try {
						byte[] buf = new byte[receiveBufferLength];
						DatagramPacket packet = socket.receive();
						// The handler lookup key is the sender's host address; packets with no
						// handler are dropped.
						Handler h = handlerMapping.getHandler(packet
								.getAddress().getHostAddress());
						if (h != null) {
							dispatch(socket, packet, h);
						}
					} catch (IOException ex) {
						log.error("socket.receive error", ex);
					} catch (SessionDoneException e) {
						// An ended session is only printed here; the loop keeps calling receive on
						// the same socket.
						e.printStackTrace();
					} catch (IrrecoverableDataException e) {
						e.printStackTrace();
					} catch (RMException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				socket.close();
			}

		};

		
		Thread t = new Thread(task, (this + "-main"));
		t.start();
		log.info("Started... " + this);
	}

	/**
	 * With no executor, the handler runs on the receive thread and blocks further receives.
	 * Otherwise handling is queued and may run on several threads at once.
	 */
	private void dispatch(final RMPacketSocket socket,
			final DatagramPacket datagramPacket, final Handler handler)
			throws InterruptedException {
		if (executor == null) {
			handlePacket(socket, datagramPacket, handler);
		} else {
			executor.execute(new Runnable() {
				public void run() {
					handlePacket(socket, datagramPacket, handler);
				}
			});
		}
	}

	/**
	 * Nothing is sent back: whatever the handler writes to the output stream is discarded after
	 * handle returns. Exceptions are logged, so they never stop the receive loop.
	 */
	private void handlePacket(RMPacketSocket socket,
			DatagramPacket datagramPacket, Handler handler) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			UDPChannel channel = new UDPChannel(socket, datagramPacket, out);
			int count;
			// The lock is needed because handlePacket may run concurrently on executor threads.
			// The incremented value is copied into count, so the check below uses this packet's
			// own number.
			synchronized (this) {
				count = ++this.counter;
			}
			// For example, the 500th and 1000th packets print a line, while the 499th does not.
			if (count%500==0){
				System.err.println("Counter:" +count);
			}
			handler.handle(channel);
		} catch (Exception ex) {
			log.error(datagramPacket + " channel handle error.", ex);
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

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
