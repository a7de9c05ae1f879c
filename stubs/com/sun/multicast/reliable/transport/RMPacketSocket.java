/* Stand-in for JRMS (reliable multicast), which no registry serves: a socket that sends and
   receives whole datagrams in a multicast session. */
package com.sun.multicast.reliable.transport;

import com.sun.multicast.reliable.RMException;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.net.DatagramPacket;

public interface RMPacketSocket {

	/** Waits for the next datagram of the session; SessionDoneException once the socket is closed. */
	DatagramPacket receive() throws IOException, RMException;

	/** Sends the packet's data to the session's group. */
	void send(DatagramPacket packet) throws IOException, RMException;

	void close();

	/** The session's statistics, where the profile keeps them. */
	Object getRMStatistics() throws UnsupportedException;
}
