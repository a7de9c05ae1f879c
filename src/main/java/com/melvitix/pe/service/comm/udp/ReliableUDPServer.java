/*
 * Receiving side of the reliable UDP scheme. start opens the socket through createSocket and runs
 * a thread that reads datagrams and checks the 64-byte header and the payload digest. The thread
 * sends an ACK back to the sender, then hands payloads not seen before to a handler. seqNoTable,
 * keyed by sender address and port, holds each sender's last sequence number and when it arrived;
 * a retransmit within seqNoTimeout is acknowledged again but not dispatched. Handlers run on the
 * receive thread, or on the executor when one is set.
 */
package com.melvitix.pe.service.comm.udp;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class ReliableUDPServer extends DatagramSocketBean implements Server {
	private String name;
	private Executor executor;
	private HandlerMapping handlerMapping;
	/**
	 * Set in start; the receive thread uses it, and each dispatched UDPChannel is given it.
	 */
	private DatagramSocket serverSocket;

	/**
	 * Longer datagrams are cut to this size, and the payload is everything after the first 64
	 * bytes.
	 */
	private int receiveBufferLength = 1024;
	private Handler handler;
	public static final byte SOH = 0x01;

	public static final byte ACK = 0x06;

	public static final byte SYN = 0x16;

	/**
	 * Header size: the payload starts here, and an ACK is exactly this long.
	 */
	public static final int PACKET_HEAD_LENGTH = 64;

	public static final int MAX_SEQNO = 999999;

	public static final int SEQNO_WIDTH = 6;

	/**
	 * Also used as the width of the group id field at offsets 1 to 3, since both fields are three
	 * bytes.
	 */
	public static final int INSTANCEID_WIDTH = 3;

	/**
	 * Read and written only from the receive thread.
	 */
	private HashMap seqNoTable = new HashMap();
	private int seqNoTimeout = 30000;
	/**
	 * Sent in each ACK; the transport matches it against its hosts entries.
	 */
	private String instanceId = "001";
	/**
	 * null accepts every group id; otherwise only the listed ids are processed.
	 */
	private Set groupIds;

	/**
	 * If the socket cannot be created, start logs the error and returns without starting the
	 * receive thread. The executor is started only if it is not already alive.
	 */
	public void start() {
		try {
			this.serverSocket = createSocket();
		} catch (SocketException e1) {
			log.error("could not create server socket.", e1);
			return;
		} catch (IOException e1) {
			log.error("could not create server socket.", e1);
			return;
		}
		log.info(new StringBuffer("Starting UDP Server: ").append(getName()).toString());
		if (executor != null) {
			if (!executor.isAlive()) {
				executor.start();
			}
		}
		Runnable run = new Runnable() {
			public void run() {
				while (isAlive()) {
					try {
							// A new buffer for every packet, because the packet may still be in
							// use on an executor thread while the next receive runs.
							byte[] receiveByte = new byte[receiveBufferLength];
							DatagramPacket packIn = new DatagramPacket(receiveByte, receiveByte.length);
							serverSocket.receive(packIn);
							// The datagram must be longer than the header, so it carries at least
							// one payload byte, and must start with SOH.
							if (packIn.getLength() > ReliableUDPServer.PACKET_HEAD_LENGTH && receiveByte[0] == ReliableUDPServer.SOH) {
								String groupId = new String(receiveByte, 1, ReliableUDPServer.INSTANCEID_WIDTH);
								if (groupIds == null || groupIds.contains(groupId)) {
									// A non-numeric sequence field throws NumberFormatException,
									// caught below, so the packet is dropped without an ACK.
									int seqno = Integer.parseInt(new String(receiveByte, 4, 6));
									byte[] data = new byte[packIn.getLength() - ReliableUDPServer.PACKET_HEAD_LENGTH];
									System.arraycopy(receiveByte, ReliableUDPServer.PACKET_HEAD_LENGTH, data, 0, data.length);

									byte[] digest = CsiiUtils.digest(data);
									byte[] packetDigest = new byte[digest.length];
									System.arraycopy(receiveByte, 10, packetDigest, 0, digest.length);
									// On a digest mismatch no ACK is sent, so the sender keeps
									// retransmitting until its timeout.
									if (!Arrays.equals(digest, packetDigest)) {
										log.error(new StringBuffer("invalid digest:").append(seqno).toString());
									} else {
										// RETURN PACKET
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										// The ACK layout is the ACK byte, the instance id and the
										// echoed sequence bytes 4 to 9, zero-padded to 64 bytes,
										// which is what the transport accepts.
										bos.write(ReliableUDPServer.ACK);
										bos.write(getInstanceId().getBytes());
										bos.write(receiveByte, 4, 6);
										while (bos.size() < ReliableUDPServer.PACKET_HEAD_LENGTH) {
											bos.write(0);
										}
										byte[] pack = bos.toByteArray();
										if (log.isInfoEnabled()) {
											log.info(new StringBuffer("ACK:").append(seqno).toString());
										}
										InetAddress address = packIn.getAddress();
										int port = packIn.getPort();
										// The key combines the sender's address text and port, so
										// each sending socket gets its own record.
										String addr = new StringBuffer().append(packIn.getAddress()).append(":").append(packIn.getPort()).toString();
										DatagramPacket pack2 = new DatagramPacket(pack, pack.length, address, port);
										// The ACK goes out before the duplicate check, so a
										// retransmit is acknowledged again in case the first ACK
										// was lost.
										serverSocket.send(pack2);
										// process seqno
										SeqNo seqnoRecord = (SeqNo) seqNoTable.get(addr);
										if (seqnoRecord == null) {
											// A new record has seqNo 0, and the transport never
											// sends 0, so a sender's first packet always counts as
											// new.
											seqnoRecord = new SeqNo(0, 0);
											seqNoTable.put(addr, seqnoRecord);
											if (log.isInfoEnabled()) {
												log.info(new StringBuffer("add new entry to seqnoTable:").append(addr).toString());
											}
										}

										long now = System.currentTimeMillis();
										// Example with the default timeout of 30000: seqno 42 at
										// t=1000 and again at t=3000 makes the second a skipped
										// duplicate; arriving at t=32000 or later, it would be
										// dispatched again.
										if (seqno == seqnoRecord.getSeqNo() && (now - seqnoRecord.getLastModified()) < seqNoTimeout) {
											if (log.isDebugEnabled()) {
												log.debug(new StringBuffer("skip retransmit packet, group id ").append(groupId).append("seqno: ").append(seqno)
														.toString());
											}
										} else {
											seqnoRecord.setLastModified(now);
											seqnoRecord.setSeqNo(seqno);
											if (log.isInfoEnabled()) {
												log.info(new StringBuffer("received a valid packet:").append(seqno).toString());
											}

											// Each new packet purges records idle for more than
											// 300000 ms; the current record was just stamped with
											// now, so it stays.
											Iterator it = seqNoTable.values().iterator();
											// remove expired packet
											while (it.hasNext()) {
												SeqNo tmp = (SeqNo) it.next();
												if (now - tmp.getLastModified() > 300000) {
													if (log.isInfoEnabled()) {
														log.info("remove an expired entry from seqnoTable");
													}
													it.remove();
												}
											}
											// A fixed handler takes precedence; otherwise the
											// mapping is asked by sender IP, and if no handler is
											// found the packet is acknowledged but not processed.
											Handler handlerTemp = getHandler();
											if (handlerTemp == null) {
												handlerTemp = handlerMapping.getHandler(packIn.getAddress().getHostAddress());
											}
											if (handlerTemp != null) {
												dispatch(serverSocket, packIn, handlerTemp);
											}

										}
									}
								}
							} else {
								log.error("invalid packet");
							}
					} catch (IOException e3) {
						// Each of these is caught for the current packet only, so the loop goes on
						// receiving.
						log.error("socket.receive error", e3);
					} catch (NumberFormatException e) {
						log.error("invalid packet seqno", e);
					} catch (InterruptedException e) {
						log.error(new StringBuffer().append(executor).append(" interupted error").toString(), e);
					}

				}
				closeSocket(serverSocket);
			}

		};
		Thread t = new Thread(run, new StringBuffer(this.toString()).append("-main").toString());
		t.start();
		log.info(new StringBuffer("Started... ").append(this).toString());
	}

	/**
	 * Runs the handler inline when no executor is set; otherwise it queues the work, and execute
	 * may throw InterruptedException.
	 */
	private void dispatch(final DatagramSocket socket, final DatagramPacket datagramPacket, final Handler handler) throws InterruptedException {
		if (executor == null) {
			processPacket(socket, datagramPacket, handler);
		} else {
			executor.execute(new Runnable() {
				public void run() {
					processPacket(socket, datagramPacket, handler);
				}
			});
		}

	}

	/**
	 * The handler gets a UDPChannel over the socket and packet with a fresh output stream and the
	 * header length; its exceptions are logged and not propagated.
	 */
	private void processPacket(DatagramSocket socket, DatagramPacket packIn, Handler handler) {
		// This sends the data over the channel to the handler
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			handler.handle(new UDPChannel(socket, packIn, bos, PACKET_HEAD_LENGTH));
		} catch (Exception exc) {
			log.error(new StringBuffer().append(packIn).append(" channel handle error.").toString(), exc);
		}

	}

	

	public void restart() {

	} 

	

	public void shutdown() {
		

	}

	public boolean isAlive() { 
		return true;
	}

	 
		

	

	public static void main(String args[]) {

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

	 
	public void setName(String string) {
		name = string;
	}

	public int getReceiveBufferLength() {
		return receiveBufferLength;
	}

	public void setReceiveBufferLength(int maxBufferSize) {
		this.receiveBufferLength = maxBufferSize;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Exactly three characters are required because the ACK carries the instance id in bytes 1 to
	 * 3.
	 */
	public void setInstanceId(String serverId) {
		this.instanceId = serverId;
		if (this.instanceId.length() != ReliableUDPServer.INSTANCEID_WIDTH) {
			throw new PeRuntimeException("invalid_instance_id");
		}
	}

	/**
	 * Last sequence number and arrival time for one sender, used for duplicate detection and
	 * expiry.
	 */
	class SeqNo {
		private long seqNo;
		private long lastModified;

		public SeqNo(long seqNo, long lastModified) {
			this.seqNo = seqNo;
			this.lastModified = lastModified;
		}

		public long getLastModified() {
			return lastModified;
		}

		public long getSeqNo() {
			return seqNo;
		}

		public void setLastModified(long l) {
			lastModified = l;
		}

		public void setSeqNo(long l) {
			seqNo = l;
		}

	}

	public int getSeqNoTimeout() {
		return seqNoTimeout;
	}

	public void setSeqNoTimeout(int seqNoTimeout) {
		this.seqNoTimeout = seqNoTimeout;
	}

	/**
	 * Splits on commas and spaces, e.g. "001, 002" gives {001, 002}; an empty string gives an
	 * empty set, which rejects every group, unlike the null default.
	 */
	public void setGroup(String str) {
		this.groupIds = new HashSet();
		StringTokenizer st = new StringTokenizer(str, ", ");
		while (st.hasMoreTokens()) {
			this.groupIds.add(st.nextToken());
		}

	}

}
