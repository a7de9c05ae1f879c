/*
 * Receives packets on a reliable multicast channel that a channel manager lists under a fixed
 * channel name and application name, and passes each packet to a handler. start first blocks in
 * findChannel until a matching channel exists and a receiver-mode socket is opened on it. It then
 * runs a receive loop on its own thread. Each packet is routed by its sender's host address
 * through the handler mapping, then handled inline or on the executor. When the session ends, the
 * loop calls findChannel again, which replaces the shared socket field that later receives read.
 */
package com.melvitix.pe.service.comm.udp.reliable.jrms.channel;

import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;
import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.channel.Channel;
import com.sun.multicast.reliable.channel.ChannelManagerFinder;
import com.sun.multicast.reliable.channel.ChannelManagerNotFoundException;
import com.sun.multicast.reliable.channel.PrimaryChannelManager;
import com.sun.multicast.reliable.transport.IrrecoverableDataException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.SessionDoneException;
import com.sun.multicast.reliable.transport.tram.TRAMTransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPServer implements Server {
	private String name;
	private Executor executor;
	private HandlerMapping handlerMapping;

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Must equal the channel name the sender registers, or the lookup in findChannel never
	 * matches.
	 */
	private String channelName = "MyChannel";

	private String applicationName = "udpApp";

	private RMPacketSocket socket;

	private int receiveBufferLength = 1024;

	/**
	 * Polls with no limit, so start does not return until a matching channel is listed. If socket
	 * creation fails, the socket field keeps its previous value.
	 */
	private void findChannel() {

		// ## ChannelManager
		PrimaryChannelManager pcm = null;
		Channel channel = null;
		TRAMTransportProfile tp_channel = null;

		log.info("wait for a channel");
		try {
			pcm = ChannelManagerFinder.getPrimaryChannelManager(null);
		} catch (ChannelManagerNotFoundException e1) {
			e1.printStackTrace();
		} catch (RMException e2) {
			e2.printStackTrace();
		}

		// The loop ends only once a channel's transport profile is obtained. Errors are printed
		// and the lookup is retried at once, without the one-second sleep.
		while (tp_channel == null) {
			try {
				long[] cl = pcm.getChannelList(channelName, applicationName);

				if (cl.length > 0) {
					// When several channels match, the first id returned is used.
					channel = pcm.getChannel(cl[0]);
					log.info("Found channel!");
					log.info("Channel name: " + (channel.getChannelName()));
					log.info("App name: " + channel.getApplicationName());
					tp_channel = (TRAMTransportProfile) channel.getTransportProfile();

				} else {
					Thread.sleep(1 * 1000);

				}
			} catch (Exception ex) {
				// ## Exceptional handling
				ex.printStackTrace(System.out);
			}
		}

		try {
			// 2 = receiver mode
			socket = channel.createRMPacketSocket(2);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (RMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedException e) {
			e.printStackTrace();
		}
		log.info("a channel is found");
	}

	/**
	 * Finds the channel and starts the receive loop.
	 * 
	 */
	public void start() {
		log.info("Starting UDP Server: " + getName());

		findChannel();
		// findChannel leaves socket null when the socket could not be created, so start gives up
		// without starting a loop.
		if (socket == null) {
			log.error("could not create server socket: " + getName());
			return;
		}
		// A supplied executor is started here only if it is not already running.
		if (executor != null && !executor.isAlive()) {
			executor.start();
		}

		Runnable task = new Runnable() {
			public void run() {
				while (isAlive()) {
					try {
						byte[] buf = new byte[receiveBufferLength];
						DatagramPacket packet = socket.receive();
						// Handlers are chosen by the sender's host address; when no handler is
						// found, the packet is dropped.
						Handler h = handlerMapping.getHandler(packet.getAddress().getHostAddress());
						if (h != null) {
							dispatch(socket, packet, h);
						}
					} catch (IOException ex) {
						log.error("socket.receive error", ex);
					} catch (InterruptedException e) {
						log.error(executor + " interupted error", e);
					} catch (SessionDoneException e) {
						// ##the socket has been closed ,channel must be reset!
						findChannel();
					} catch (IrrecoverableDataException e) {
						e.printStackTrace();
					} catch (RMException e) {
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
	 * Without an executor, the handler runs on the receive thread, so no further packet is
	 * received until it returns. An InterruptedException from execute reaches the receive loop,
	 * which logs it and continues.
	 */
	private void dispatch(final RMPacketSocket socket, final DatagramPacket datagramPacket, final Handler handler) throws InterruptedException {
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
	 * The handler writes any reply into an in-memory stream. When it wrote something, a packet
	 * addressed to the sender's address and port is built and logged at debug level. Exceptions
	 * from the handler are logged here, so they never reach the receive loop.
	 */
	private void handlePacket(RMPacketSocket socket, DatagramPacket datagramPacket, Handler handler) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			UDPChannel channel = new UDPChannel(socket, datagramPacket, out);
			log.error("rcv data from:" + datagramPacket.getAddress()+" length:"+datagramPacket.getLength());
			handler.handle(channel);
			if (out.size() > 0) {
				byte[] data = out.toByteArray();
				InetAddress dest = datagramPacket.getAddress();
				int destPort = datagramPacket.getPort();
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, dest, destPort);
				if (log.isDebugEnabled()) {
					log.debug("send to client: " + dest.getHostAddress() + ":" + destPort + " length:" + data.length);
				}

			}
		} catch (Exception ex) {
			log.error(datagramPacket + " channel handle error.", ex);
		}
	}

	public void restart() {
	}

	public void shutdown() {
	}

	/**
	 * Always true, so the receive loop runs for the life of the process.
	 */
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
}
