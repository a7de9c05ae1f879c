/*
 * Sends a byte array as a UDP datagram to a configured host and port and, unless oneWay, waits for
 * one reply datagram and returns its bytes. By default one socket is created on the first submit
 * and kept for later calls; with reuseSocket false, each call opens and closes its own socket. The
 * shared socket's local port is what a UDPServer uses to ignore this transport's own packets.
 * Socket and I/O failures are wrapped in CommunicationException with a short code.
 */
package com.melvitix.pe.service.comm.udp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPTransport implements Transport {
	protected Log log = LogFactory.getLog(this.getClass());

	private String host;

	private int port;

	private int receiveBufferLength = 1024;
	
	/**
	 * -1 leaves the send buffer at the system default.
	 */
	private int sendBufferSize = -1;

	/**
	 * 0 means receive blocks with no time limit.
	 */
	private int soTimeout = 0;

	private DatagramSocket socket;

	/**
	 * When true, the first submit's socket is kept in the socket field and its settings are fixed
	 * from then on.
	 */
	private boolean reuseSocket = true;
	
	private boolean oneWay = true;
	
	/**
	 * Local IP to send from; the port is chosen by the system.
	 */
	private String bindIp;
	
	public UDPTransport() throws SocketException {
	}

	public Object submit(Object request) throws CommunicationException {
		DatagramSocket clientSocket = null;
		try {
			
			if (reuseSocket){
				if (socket == null){
					// The socket is created unbound so the optional bind can choose the local IP;
					// without bindIp, the first send binds it to any address and a system-chosen
					// port.
					socket = new DatagramSocket((SocketAddress) null);
					if (bindIp != null){
						socket.bind(new InetSocketAddress(bindIp,0));
					}
					socket.setSoTimeout(soTimeout);
					if (sendBufferSize != -1)
						socket.setSendBufferSize(sendBufferSize);
				}
				clientSocket = socket;
			}else{
				clientSocket = new DatagramSocket((SocketAddress) null);
				
				if (bindIp != null){
					clientSocket.bind(new InetSocketAddress(bindIp,0));
				}
				clientSocket.setSoTimeout(soTimeout);
				if (sendBufferSize != -1)
					clientSocket.setSendBufferSize(sendBufferSize);
			}

			byte[] req = (byte[]) request;
			if (log.isDebugEnabled()){
				log.debug("submit length: " + req.length);
			}
		    // The host name is resolved on every call.
		    InetAddress ipaddr = InetAddress.getByName(host);
			clientSocket.send(new DatagramPacket(req,req.length, ipaddr, port));
			if (oneWay)
				return null;
			
			
			// Replies longer than receiveBufferLength are cut to that length.
			byte[] receiveData = new byte[receiveBufferLength];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket.receive(receivePacket);
			
			// The result is trimmed to the bytes actually received: with a 1024-byte buffer and a
			// 200-byte reply, a 200-byte array is returned.
			byte[] result = new byte[receivePacket.getLength()];
			System.arraycopy(receiveData, 0, result, 0, result.length);

			return result;
		} catch (SocketException e) {
			throw new CommunicationException("create_datagramsocket_error", e);
		} catch (UnknownHostException e) {
			throw new CommunicationException("unknowhost_error", e);
		}catch (IOException e) {
			throw new CommunicationException("io_error", e);
		} finally {
			// Only a per-call socket is closed; the shared one stays open for the next submit.
			if (clientSocket != null && clientSocket != socket) {
				clientSocket.close();
			}
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setHost(String host) {
		this.host = host;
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

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setOneWay(boolean oneWay){
		this.oneWay = oneWay;
	}

	/**
	 * Reads the shared socket, which exists only after a first submit with reuseSocket true; -1
	 * until then.
	 */
	public int getLocalPort(){
		return socket == null ? -1 : socket.getLocalPort();
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public void setBindIp(String bindIp) {
		this.bindIp = bindIp;
	}

	public void setReuseSocket(boolean reuseSocket) {
		this.reuseSocket = reuseSocket;
	}

}
