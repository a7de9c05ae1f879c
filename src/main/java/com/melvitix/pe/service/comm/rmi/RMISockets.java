package com.melvitix.pe.service.comm.rmi;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Static network helpers and two serializable RMI socket factories. isListening and isLocalAddress
 * let RMIEndpoint decide whether to reuse, create or refuse a registry. SimpleSocketFactory and
 * SimpleServerSocketFactory apply connect, accept and read timeouts in milliseconds, plus fixed
 * buffer, linger and no-delay options, to every RMI socket they create. The public timeout ints
 * are the fallbacks that RMIEndpoint and RMILocator use when a timeout is left unset.
 */
public abstract class RMISockets {
	/**
	 * Any exception counts as not listening, including an unresolved host, a refused connection or
	 * the 5000 ms connect timeout. Linger 0 makes close() drop the probe connection immediately.
	 */
	public static boolean isListening(String host, int port) {
		Socket sock = new Socket();
		try {
			sock.setReuseAddress(true);
			sock.setSoLinger(true, 0);
			sock.connect(new InetSocketAddress(host, port), 5000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prints a ready-to-paste serialVersionUID declaration to standard output and returns the
	 * value.
	 */
	public static long generateSerializationId(Class cls) {
		long suid = ObjectStreamClass.lookup(cls).getSerialVersionUID();
		System.out.println("private static final long serialVersionUID = " + suid + "L;");
		return suid;
	}

	/**
	 * A host name that cannot be resolved throws a RuntimeException rather than returning false.
	 */
	public static boolean isLocalAddress(String ip) {
		try {
			return isLocalAddress(InetAddress.getByName(ip));
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isLocalAddress(InetAddress address) {
		if (null == address)
			return false;

		// Wildcard and loopback addresses count as local without enumerating the machine's
		// addresses.
		if ((address.isAnyLocalAddress()) || (address.isLoopbackAddress()))
			return true;

		// Matches only the addresses that the local host name resolves to, so an interface address
		// not registered under that name is not seen as local.
		InetAddress[] localAddresses = getLocalAddresses();
		for (int i = 0; i < localAddresses.length; i++) {
			if (localAddresses[i].equals(address)) {
				return true;
			}
		}
		return false;
	}

	public static InetAddress[] getLocalAddresses() {
		try {
			InetAddress ia = InetAddress.getLocalHost();
			return InetAddress.getAllByName(ia.getHostName());
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Public and non-final, so they can be changed, and they are read again each time an endpoint
	 * or locator builds a factory.
	 */
	public static int READ_TIMEOUT = 30000;
	public static int CONN_TIMEOUT = 5000;
	public static int ACPT_TIMEOUT = 0;

	/**
	 * Built during class initialization from the values at that moment, so later changes to the
	 * ints above do not reach these two.
	 */
	static RMIClientSocketFactory DEFAULT_SOCKET_FACTORY = new SimpleSocketFactory(CONN_TIMEOUT,
			READ_TIMEOUT);
	static RMIServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = new SimpleServerSocketFactory(
			ACPT_TIMEOUT, READ_TIMEOUT);

	static class SimpleServerSocketFactory implements RMIServerSocketFactory, Serializable {
		int acceptTimeout;
		int readTimeout;

		private static final long serialVersionUID = 6415684801311688040L;

		public SimpleServerSocketFactory(int acceptTimeout, int readTimeout) {
			this.acceptTimeout = acceptTimeout;
			this.readTimeout = readTimeout;

		}

		public ServerSocket createServerSocket(int port) throws IOException {
			// The anonymous subclass overrides accept so that each accepted connection gets a 10 s
			// linger, no-delay and the configured read timeout.
			ServerSocket socket = new ServerSocket() {
				public Socket accept() throws IOException {
					Socket socket = super.accept();
					socket.setSoLinger(true, 10);
					socket.setTcpNoDelay(true);
					socket.setSoTimeout(readTimeout);
					return socket;
				}
			};
			try {
				socket.setReceiveBufferSize(8192);
				// An acceptTimeout of 0, the ACPT_TIMEOUT default, makes accept block
				// indefinitely.
				socket.setSoTimeout(acceptTimeout);
				// A null address binds the wildcard address, with a backlog of 100 pending
				// connections.
				socket.bind(new InetSocketAddress((InetAddress) null, port), 100);
			} catch (IOException e) {
				// Closes the half-configured socket so it is not leaked, then rethrows the
				// original error.
				try {
					socket.close();
				} catch (IOException closeFailure) {
				}
				throw e;
			}

			return socket;
		}

	}

	static class SimpleSocketFactory implements RMIClientSocketFactory, Serializable {
		int connectTimeout;
		int readTimeout;

		private static final long serialVersionUID = -5011194999534119678L;

		public SimpleSocketFactory(int connectTimeout, int readTimeout) {
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
		}

		public Socket createSocket(String host, int port) throws IOException {
			// Options are set before connect so they apply to the connection; a readTimeout of 0
			// would make reads block indefinitely.
			Socket socket = new Socket();
			socket.setReceiveBufferSize(8192);
			socket.setReuseAddress(true);
			socket.setSendBufferSize(8192);
			socket.setSoLinger(true, 10);
			socket.setSoTimeout(readTimeout);
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			return socket;
		}
	}
}
