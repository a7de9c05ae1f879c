/*
 * Hands out a fixed number of Connection objects for one host and port, blocking callers while
 * none is idle. Connections move between the idle and used sets under the pool's lock:
 * getConnection takes one from idle and acquires its socket, and releaseConnection puts it back
 * and wakes a waiter.
 */
package com.melvitix.pe.service.rpc;

import java.io.IOException;
import java.util.HashSet;

public class ConnectionPool
{

	private static final long DEFAULT_EXPIRATION_TIMEOUT = 30000; // in
	// millsecond
	private static final int DEFAULT_CAPACITY = 10;
	final HashSet used = new HashSet();
	final HashSet idle = new HashSet();
	final String hostName;
	final int port;
	final long expirationTimeout;
	final int capacity;

	public ConnectionPool(String hostName, int port)
	{
		this(hostName, port, DEFAULT_EXPIRATION_TIMEOUT, DEFAULT_CAPACITY);
	}

	public ConnectionPool(String hostName, int port, long expirationTimeout,
			int capacity)
	{
		if (capacity <= 0 || expirationTimeout < 0)
		{
			throw new IllegalArgumentException();
		}
		this.hostName = hostName;
		this.port = port;
		this.expirationTimeout = expirationTimeout;
		this.capacity = capacity;
		// Connections are created up front without sockets; each opens its socket on first
		// acquire.
		for (int i = 0; i < capacity; i++)
		{
			Connection conn = new Connection(this);
			idle.add(conn);
		}
	}

	public synchronized String getStatus()
	{
		return new StringBuffer().append("used:").append(used.size()).append(
				",idle:").append(idle.size()).toString();
	}

	public synchronized void releaseConnection(Connection conn)
	{
		used.remove(conn);
		idle.add(conn);
		// Wakes one caller waiting in getConnection.
		notify();
	}

	public synchronized Connection getConnection() throws InterruptedException,
			IOException
	{
		// The permission check runs before any waiting.
		checkConnectPermission();
		Connection conn;
		while ((conn = findConnection()) == null)
		{
			wait();
		}
		// acquire runs before the sets change, so if it throws the connection stays idle.
		conn.acquire();
		idle.remove(conn);
		used.add(conn);
		return conn;
	}

	private Connection findConnection()
	{
		if (idle.size() == 0) return null;
		return (Connection) (idle.iterator().next());
	}

	private void checkConnectPermission()
	{
		SecurityManager security = System.getSecurityManager();
		if (security != null) security.checkConnect(hostName, port);
	}
}
