/*
 * Wraps one pooled socket to the pool's host and port, opening it lazily in acquire and reopening
 * it there when it is closed or stale; release and close both hand the object back to the pool.
 */
package com.melvitix.pe.service.rpc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection
{
	final ConnectionPool pool;
	Socket socket;
	/**
	 * Set by acquire and release, or only at socket creation when fixRate is true; acquire
	 * compares it against the pool's expiration timeout.
	 */
	long lastAccessed;
	boolean fixRate = false;// socket周期管理
	static final int readTimeout = 5000; // 5s
	static final int connectTimeout = 500; // 0.5s

	Connection(ConnectionPool pool)
	{
		this.pool = pool;
	}

	public synchronized void close()
	{
		try
		{
			if (socket != null){
				socket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		pool.releaseConnection(this);
	}

	public synchronized void release()
	{
		if (!fixRate) lastAccessed = System.currentTimeMillis();
		pool.releaseConnection(this);
	}

	public synchronized void acquire() throws IOException
	{
		long now = System.currentTimeMillis();
		if (socket == null || socket.isClosed())
		{
			if (socket != null) socket = null;
			socket = createSocket();
		}
		else
		{
			// reconnect when the socket has been unused longer than the pool's expiration timeout
			if (now - lastAccessed > pool.expirationTimeout)
			{
				// With the default 30000 ms, a socket last used at 0 ms is replaced by an acquire
				// at 31000 ms.
				socket.close();
				socket = null;
				socket = createSocket();
			}
		}
		if (!fixRate) lastAccessed = now;
	}

	/**
	 * Needs a prior acquire, which creates the socket; the 5 s read timeout is reapplied on each
	 * call.
	 */
	public synchronized Socket getSocket()
	{
		try {
			socket.setSoTimeout(readTimeout);
		} catch (IOException e) {
			throw new RuntimeException("setTimeout error in socket.");
		}
		return socket;
	}

	private Socket createSocket() throws IOException
	{
		Socket socket = null;
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(pool.hostName, pool.port), connectTimeout);
			lastAccessed = System.currentTimeMillis();
			return socket;
		}
		catch (IOException ioe)
		{
			if (socket != null) socket.close();
			throw ioe;
		}
	}
}
