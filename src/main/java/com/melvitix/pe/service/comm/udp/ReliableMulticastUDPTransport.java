/*
 * Sending side of the reliable UDP scheme. submit sends one datagram to address:port and waits for
 * ACKs from the servers listed in hosts, retransmitting the same bytes until each has answered or
 * transmitTimeout passes. A datagram is SOH, a three-digit group id, a six-digit zero-padded
 * sequence number and the payload digest, zero-padded to 64 bytes, then the payload;
 * ReliableUDPServer parses exactly this layout. submit is synchronized, so one send at a time uses
 * the shared socket and counter.
 */
package com.melvitix.pe.service.comm.udp;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReliableMulticastUDPTransport implements Transport {
	protected Log log = LogFactory.getLog(this.getClass());
	/**
	 * Destination address; null until setHost resolves a name, and transmit refuses to send while
	 * it is null.
	 */
	private InetAddress address;

	private int port;

	/**
	 * Must be at least 64 (PACKET_HEAD_LENGTH), because only datagrams of exactly that length
	 * count as ACKs.
	 */
	private int receiveBufferLength = 1024;
	/**
	 * Upper bound on one blocking receive in ms, so it sets how often the loop re-checks its
	 * timers.
	 */
	private int soTimeout = 300;
	/**
	 * With the defaults and no ACKs, checks run about every 300 ms, so retransmits happen near
	 * 2100 and 4200 ms and waiting stops near 6000 ms.
	 */
	private int retransmitTime = 2000;
	private int transmitTimeout = 6000;
	/**
	 * One socket serves every send and every ACK; ReliableUDPServer replies to the sender's
	 * address and port, so ACKs return here.
	 */
	private DatagramSocket socket;
	/**
	 * Expected acknowledgers as "ip:instanceId" strings, e.g. a host's IP text followed by ":001".
	 * This must be set before submit; an empty list makes transmit return null without waiting.
	 */
	private List hosts;
	public static final int GROUPID_WIDTH = 3;
	/**
	 * With GROUPID_WIDTH, setGroupId accepts only "001" through "009".
	 */
	public static final int MAX_GROUP_NUMBER = 10;
	private long seqNo = 0;
	private String groupId = "001";

	public ReliableMulticastUDPTransport() throws SocketException {
		socket = new DatagramSocket();
		log.info(new StringBuffer().append(socket.getLocalAddress()).append(":").append(socket.getLocalPort()).toString());
	}

	/**
	 * Increments and then wraps: after 999998 the next value is 1, so the values sent run from 1
	 * to 999998 and fit the six-digit field.
	 */
	private long nextSeqNo() {
		seqNo++;
		if (seqNo >= 999999) {
			seqNo = 1;
		}
		return seqNo;
	}

	/**
	 * Left-pads with zeros, e.g. 42 at width 6 gives "000042"; a longer number comes back unpadded
	 * because diff is negative and the loop does not run.
	 */
	private String formatSeqNo(long seqNo, int width) {
		String no = Long.toString(seqNo);
		int diff = width - no.length();
		StringBuffer sb = new StringBuffer(width);
		for (int i = 0; i < diff; i++) {
			sb.append('0');
		}
		sb.append(no);
		return sb.toString();
	}

	/**
	 * Each call takes a new sequence number; retransmits inside transmit resend the same bytes, so
	 * the server can recognise and skip them.
	 */
	public synchronized Object submit(Object arg) throws CommunicationException {
		return transmit(ReliableUDPServer.SOH, arg, nextSeqNo());
	}

	/**
	 * Sends the packet and waits for ACKs from all configured hosts.
	 * 
	 * @return null if every host acknowledged, otherwise the hosts that did not
	 */
	private Object transmit(byte storeType, Object arg, long seqNo) throws CommunicationException {
		try {
			if (address == null) {
				throw new UnknownHostException("host address not resolved");
			}
			// Set on every call so a changed soTimeout applies to the next send.
			socket.setSoTimeout(soTimeout);
			byte[] data = (byte[]) arg;

			// calculate digest
			byte[] digest = CsiiUtils.digest(data);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(storeType);
			// Three ASCII digits at offsets 1 to 3, where the server reads the group id.
			bos.write(getGroupId().getBytes());
			// Offsets 4 to 9, the range the server parses and echoes back in its ACK.
			bos.write(formatSeqNo(seqNo, ReliableUDPServer.SEQNO_WIDTH).getBytes());
			// The digest starts at offset 10, where the server compares it against its own digest
			// of the payload.
			bos.write(digest);

			// Padding puts the payload at offset 64, where the server starts copying data.
			while (bos.size() < 64) {
				bos.write(0);
			}
			bos.write(data);
			byte[] pack = bos.toByteArray();
			DatagramPacket packet = new DatagramPacket(pack, pack.length, address, port);
			socket.send(packet);

			byte[] receiveByte = new byte[this.receiveBufferLength];

			// A copy, so removals do not alter the configured hosts list.
			List result = new ArrayList(hosts);
			long t0 = System.currentTimeMillis();
			long t2 = t0;
			long now;
			DatagramPacket packIn = new DatagramPacket(receiveByte, receiveByte.length);

			while (true) {
				if (result.size() == 0) {
					break;
				} else {
					now = System.currentTimeMillis();
					// retransfer?
					if (now - t2 >= this.retransmitTime) {
						socket.send(packet);
						t2 = now;
						System.err.println("reTransmit");
					}
					if (now - t0 >= this.transmitTimeout) {
						break;
					} else {
						try {
							socket.receive(packIn);
						} catch (SocketTimeoutException e) {
							// no ACK yet, keep waiting until retransmit or timeout
							continue;
						}
						// A valid ACK is exactly 64 bytes starting with ACK, with the instance id
						// at offsets 1 to 3 and the sequence number at 4 to 9.
						if ((packIn.getLength() == ReliableUDPServer.PACKET_HEAD_LENGTH) && receiveByte[0] == ReliableUDPServer.ACK) {
							String instanceId = new String(receiveByte, 1, ReliableUDPServer.INSTANCEID_WIDTH);
							int ackseqno;
							try {
								ackseqno = Integer.parseInt(new String(receiveByte, 4, 6));
							} catch (NumberFormatException e) {
								log.info("invalid ACK packet");
								continue;
							}
							// An ACK for an earlier packet, for example one delayed from a
							// previous submit, is ignored, and waiting continues.
							if (ackseqno != seqNo) {
								if (log.isInfoEnabled()) {
									log.info(new StringBuffer("invalid ACK packet, seqno mismatch: ").append(seqNo).append("!=").append(ackseqno)
											.toString());
								}
							} else {
								if (log.isInfoEnabled()) {
									log.info(new StringBuffer("receive a valid ACK packet, seqno:").append(ackseqno).append(" instanceId:")
											.append(instanceId).toString());
								}
								InetAddress ip = packIn.getAddress();
								// Removes the entry built from the sender's IP text and instance
								// id; a repeated ACK for a retransmit finds nothing to remove and
								// changes nothing.
								result.remove(new StringBuffer(String.valueOf(ip.getHostAddress())).append(":").append(instanceId).toString());
							}
						} else {
							log.info("invalid ACK packet");
						}
					}

				}

			}

			return result.size() == 0 ? null : result;
		} catch (SocketException e) {
			throw new CommunicationException("create_datagramsocket_error", e);
		} catch (UnknownHostException e) {
			throw new CommunicationException("unknowhost_error", e);
		} catch (IOException e) {
			throw new CommunicationException("io_error", e);
		}

	}

	/**
	 * Binds the socket to this local address (e.g. 127.0.0.1, so multicast goes out on loopback).
	 */
	public void setBindIp(String bindIp) throws SocketException {
		// Replaces the socket with one bound to bindIp; port 0 lets the system pick the local port
		// that ACKs come back to.
		socket.close();
		socket = new DatagramSocket(new InetSocketAddress(bindIp, 0));
	}

	public int getPort() {
		return port;
	}

	/**
	 * A resolution failure is only logged and address keeps its previous value, null if it was
	 * never set.
	 */
	public void setHost(String host) {
		try {
			this.address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			log.error("can't resolve host address", e);
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getReceiveBufferLength() {
		return receiveBufferLength;
	}

	public void setReceiveBufferLength(int receiveBufferLength) {
		this.receiveBufferLength = receiveBufferLength;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public void setHosts(List hosts) {
		this.hosts = hosts;
	}

	public int getRetransmitTime() {
		return retransmitTime;
	}

	public int getTransmitTimeout() {
		return transmitTimeout;
	}

	public void setRetransmitTime(int retransmitTime) {
		this.retransmitTime = retransmitTime;
	}

	public void setTransmitTimeout(int transmitTimeout) {
		this.transmitTimeout = transmitTimeout;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String storeId) {
		this.groupId = storeId;
		if (this.groupId.length() != ReliableMulticastUDPTransport.GROUPID_WIDTH) {
			throw new PeRuntimeException("invalid_group_id");
		}
		// parseInt throws NumberFormatException for non-digit text, so a three-character id must
		// be numeric to pass.
		int _storeId = Integer.parseInt(this.groupId);
		if ((_storeId < 1) || (_storeId >= ReliableMulticastUDPTransport.MAX_GROUP_NUMBER)) {
			throw new PeRuntimeException("invalid_group_id");
		}
	}

}
