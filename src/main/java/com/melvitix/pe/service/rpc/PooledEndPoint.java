/*
 * Runs a remote method call endpoint that sends XML packets over sockets, acting as both server
 * and client. As a server, start launches an acceptor thread that gives each accepted socket its
 * own thread. That thread unpacks MethodCall packets, runs them through onCall against Spring
 * beans and, for synchronous calls, writes back an OK or error packet. As a client, call sends one
 * MethodCall in parallel to every ConnectionPool in the group named by the call's topic, then
 * waits up to ten seconds to count sends and replies. The volatile active flag is shared by all
 * server threads and cleared by stop; setAddress supplies what start binds and stop connects to,
 * and setGroups must run before any outbound call.
 */
package com.melvitix.pe.service.rpc;

import com.melvitix.ext.xmls.XmlFormat;
import com.melvitix.profile.Profiler;
import com.melvitix.profile.ProfilerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

public class PooledEndPoint implements EndPoint, ApplicationContextAware {

	/**
	 * One codec serves both directions; the static block registers the "methodCall" alias before
	 * creating it.
	 */
	final static XmlPacket xmlPacket;
	final static Log log;
	/**
	 * Status replies for synchronous calls: "distEndPoint->Ok" is 16 bytes and
	 * "distEndPoint->Error" is 19, which is the difference the length test in call relies on.
	 */
	final static byte[] OK_MSG, ERR_MSG;
	 /**
	  * Set by start and stop and read by the acceptor and every connection thread.
	  */
	 volatile boolean active;
	 /**
	  * When true, call can succeed even if some pools of the group never got the request, as long
	  * as every request that was sent was acknowledged.
	  */
	 boolean lenient;
	 String host;
	 int port;
	 /**
	  * After setGroups, maps each group name to a ConnectionPool array.
	  */
	 Map groups;
	private ApplicationContext context;
	/**
	 * Class caches filled on first use by the static initializer.
	 */
	static Class methodCallClass;
	static Class endPointClass;

	public void setLenient(boolean b) {
		this.lenient = b;
	}

	/**
	 * Expects "host:port": text before the first colon is the host and the rest must parse as an
	 * int; input without a colon throws.
	 */
	public void setAddress(String addr) {
		int index = addr.indexOf(":");
		host = addr.substring(0, index);
		port = Integer.parseInt(addr.substring(index + 1));
	}

	/**
	 * Rewrites the given map in place, splitting each value on spaces, commas, CR, LF or tabs and
	 * replacing it with a ConnectionPool array; that same map becomes groups.
	 */
	public void setGroups(final Map g) {
		for (final Iterator it = g.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			final String groupName = (String) e.getKey();
			final String addresses = (String) e.getValue();
			final String[] adds = StringUtils.tokenizeToStringArray(addresses, " ,\r\n\t");
			final ConnectionPool[] ends = new ConnectionPool[adds.length];
			for (int i = 0; i < adds.length; i++) {
				final int index = adds[i].indexOf(':');
				final String host = adds[i].substring(0, index);
				// "db1:9000(5/2000)" yields port 9000, capacity 5 and timeout 2000; "db1:9000" has
				// no parenthesis and uses the two-argument pool constructor.
				final int start = adds[i].indexOf('(', index);
				if (start > 0) {
					final int end = adds[i].indexOf(')', start);
					final int index1 = adds[i].indexOf('/', start);
					if (end == -1 || index1 == -1)
						throw new IllegalArgumentException("endpoint format is host:port(capacity/timeout)");
					final int port = Integer.parseInt(adds[i].substring(index + 1, start));
					final int capacity = Integer.parseInt(adds[i].substring(start + 1, index1));
					final long timeout = Long.parseLong(adds[i].substring(index1 + 1, end));
					ends[i] = new ConnectionPool(host, port, timeout, capacity);
				} else {
					final int port = Integer.parseInt(adds[i].substring(index + 1));
					ends[i] = new ConnectionPool(host, port);
				}
				info(new StringBuffer("init connection-pool ").append(adds[i]).toString());
			}
			// Putting under a key that already exists only replaces its value, so the entrySet
			// iteration can continue.
			g.put(groupName, ends);
		}
		this.groups = g;
	}

	/**
	 * Throws if groups were never set or are empty; an unknown group name returns null, which call
	 * reports as failure.
	 */
	protected ConnectionPool[] findGroup(String groupName) {
		if (groups == null || groups.isEmpty())
			throw new IllegalArgumentException("Alert: groups is empty, cannot call remote endpoint.");
		else
			return (ConnectionPool[]) groups.get(groupName);
	}

	public void setApplicationContext(ApplicationContext arg0) throws BeansException {
		this.context = arg0;
	}

	public void start() {
		// A second start while active only logs a warning.
		if (active) {
			warn("methodCall aceptor is active.");
			return;
		}
		// One-element array so the nested thread can increment the counter used in connection
		// thread names.
		final int[] count = new int[1];
		new Thread(new Runnable() {
			public void run() {
				ServerSocket server = null;
				try {
					// A null, empty or "*" host binds all local addresses; the accept backlog is
					// 100.
					if (host == null || host.length() == 0 || (host.length() == 1 && host.charAt(0) == '*'))
						server = new ServerSocket(port, 100);
					else {
						server = new ServerSocket(port, 100, InetAddress.getByName(host));
					}
					info(new StringBuffer("start distEndpoint at ").append(host).append(":").append(port)
																.toString());
				} catch (IOException ioe) {
					error(new StringBuffer("cannot start endpoint server ").append(host).append(":").append(port)
																						.append(", ").append(ioe).toString());
					return;
				}
				Socket socket = null;
				while (true) {
					try {
						socket = server.accept();
						info(new StringBuffer("accepted socket:").append(socket.getRemoteSocketAddress()).append(" in ")
															.append(server.getLocalPort()).toString());
						// stop clears active and then opens a connection just to return accept
						// here, so this branch closes both sockets and ends the acceptor.
						if (!active) {
							try {
								socket.close();
								server.close();
							} catch (IOException ce) {
							}
							break;
						}
					} catch (IOException e) {
						error(new StringBuffer("endpoint accept error, ").append(e).toString());
						continue;
					}
					final Socket proxy = socket;
					new Thread(new Runnable() {
						public void run() {
							InputStream is = null;
							OutputStream os = null;
							try {
								is = proxy.getInputStream();
								os = proxy.getOutputStream();
							} catch (IOException ioe) {
								error("cannot get stream from socket.");
							}
							while (active) {
								MethodCall call = null;
								boolean async = true;
								try {
									// The 3-second read timeout makes the loop recheck active; a
									// timeout only continues, while any other IOException drops
									// the connection.
									proxy.setSoTimeout(3000);
									call = (MethodCall) xmlPacket.unpack(is);
									// A null packet or a cleared flag ends this connection.
									if (!active || call == null)
										break;
								} catch (IOException ioe) {
									if (ioe instanceof SocketTimeoutException) {
										// do nothing.
									} else {
										error(new StringBuffer("[rcv]").append(proxy.getInetAddress()).append("->")
															.append(proxy.getLocalPort()).append(" ")
															.append(ioe.getMessage())
															.append(", reclaim it.").toString());
										break;
									}
									continue;
								} catch (Exception e) {
									error(new StringBuffer("read and parse error, due to ").append(e)
																			.toString());
									// A parse error skips that packet but keeps the connection
									// open.
									continue;
								}
								async = call.isAsync();
								info(new StringBuffer("received ").append(call).toString());
								final boolean suc = onCall(call);
								try {
									// Async calls get no reply; synchronous ones get OK_MSG when
									// onCall returned true, otherwise ERR_MSG.
									if (!async) {
										if (suc)
											xmlPacket.pack(OK_MSG, os);
										else
											xmlPacket.pack(ERR_MSG, os);
									}
								} catch (IOException e) {
									error(new StringBuffer("[send]").append(proxy.getInetAddress()).append("->")
														.append(proxy.getLocalPort()).append(" ").append(e.getMessage())
														.append(", reclaim it.").toString());
									break;
								}
							}
							try {
								proxy.close();
							} catch (IOException ce) {
							}
						}
					}, new StringBuffer("Connection_").append(count[0]++).append(socket.getLocalSocketAddress())
																	.toString()).start();
				}
			}
		}, "MethodCall Aceptor").start();
		active = true;
	}

	public void stop() {
		// Cleared before the wake-up connection so the acceptor sees false when accept returns;
		// connection threads notice within their 3-second read timeout.
		active = false;
		try {
			final String target = (host == null || host.length() == 0 || "*".equals(host)) ? null : host;
			new Socket(target, port).close();
		} catch (Exception e) {
			warn(new StringBuffer("cannot wake up endpoint acceptor, ").append(e).toString());
		}
	}

	/**
	 * Looks up the call's topic as a bean name, finds the method by signature through Reflection
	 * and invokes it with the call's args; a missing bean, missing method or invocation exception
	 * returns false, and the method's return value is discarded.
	 */
	public boolean onCall(MethodCall call) {
		final Profiler prof = ProfilerFactory.start("remote.call.all");
		try {
			Object bean = null;
			try {
				bean = context.getBean(call.getTopic());
			} catch (Exception e) {
				error(new StringBuffer("bean '").append(call.getTopic()).append("' not found.").toString());
				return false;
			}
			Method me = Reflection.getMethod(bean.getClass(), call.getSignature());
			if (me == null)
				return false;
			try {
				me.invoke(bean, call.getArgs());
			} catch (Exception e) {
				error(new StringBuffer("method invoke error, bean='").append(call.getTopic()).append("', method='")
																.append(call.getSignature()).toString(), e);
				return false;
			}
			return true;
		} finally {
			prof.stop();
		}
	}

	/**
	 * A single non-array argument is wrapped in a one-element array and null stays null; this
	 * endpoint's own "host:port" is the first argument to newCall.
	 */
	public boolean call(String signature, Object args, boolean async) {
		Object[] argArray = null;
		if (args instanceof Object[]) {
			argArray = (Object[]) args;
		} else if (args != null) {
			argArray = new Object[] { args };
		}
		MethodCall c = MethodCall.newCall(new StringBuffer(String.valueOf(host)).append(":").append(port).toString(), signature, argArray, async);
		return call(c);
	}

	/**
	 * Defaults to an asynchronous call.
	 */
	public boolean call(String signature, Object args) {
		return call(signature, args, true);
	}


	/**
	 * Synchronized, so each instance runs one fan-out at a time; each pool in the group gets its
	 * own sender thread.
	 */
	public synchronized boolean call(final MethodCall call) {
		String topic = call.getTopic();
		final ConnectionPool[] ends = findGroup(topic);
		if (ends == null)
			return false;
		// Every access locks the array itself, because the sender threads and this thread update
		// it concurrently.
		final int[] counts = new int[3];//{sent, succeeded, finished}
		final boolean async = call.isAsync();
		final int endSize = ends.length;
		final Profiler prof = ProfilerFactory.start("remote.client.all");
		long start = System.currentTimeMillis();
		try {
			for (int count = 0; count < endSize; count++) {
				final ConnectionPool end = ends[count];
				final int index = count;
				new Thread() {
					public void run() {
						final Profiler prof = ProfilerFactory.start("remote.client.each");
						Connection conn = null;
						try {
							conn = newConnection(end);
							// An unreachable pool only raises the finished count, not sent or
							// succeeded.
							if (conn == null) {
								return;
							}
							final Socket socket = conn.getSocket();
							InputStream is = null;
							OutputStream os = null;
							try {
								is = socket.getInputStream();
								os = socket.getOutputStream();
							} catch (IOException e) {
								error(new StringBuffer("cannot get stream due to ").append(e).toString());
								conn.close();
								return;
							}
							//send request
							final Profiler prof2=ProfilerFactory.start("remote.client.format_write");
							try {
								xmlPacket.pack(call, os);
							} catch (Exception e) {
								error(new StringBuffer("send error due to ").append(e).append(", target is ").append(end.hostName).append(":").append(end.port).toString());
								conn.close();
								return;
							}finally{
								prof2.stop();
							}
							synchronized (counts) {
								counts[0]++;
							}
							info(new StringBuffer("send  to ").append(end.hostName).append(":").append(end.port).append("-> ").append(call).append(", count:").append(index).toString());
							// An async request counts as succeeded as soon as it is written.
							if (async) {
								synchronized (counts) {
									counts[1]++;
								}
							} else {
								//receive response
								final Profiler prof4=ProfilerFactory.start("remote.client.read_parse");
								try {
									Object obj = xmlPacket.unpack(is);
									info(new StringBuffer("receive  from ").append(end.hostName).append(":").append(end.port).append("-> ").append(call).append(", count:").append(index).append(",").append(endSize).toString());
									// Only a byte[] reply of at most 16 bytes counts, so OK_MSG
									// (16 bytes) passes and ERR_MSG (19 bytes) does not; a reply
									// of another type throws ClassCastException into the catch
									// below.
									if (obj != null && ((((byte[]) obj).length <= 16))) {
										synchronized (counts) {
											counts[1]++;
										}
									}
								} catch (Exception e) {
									error(new StringBuffer("receive error due to ").append(e).append(", target is ").append(end.hostName).append(":").append(end.port).toString());
									conn.close();
									return;
								} finally {
									prof4.stop();
								}
							}
						} finally {
							// Runs on every early return too, so finished always reaches the
							// number of started threads and the wait below can end before the
							// limit.
							if (conn != null) {
								conn.release();
							}
							prof.stop();
							synchronized (counts) {
								counts[2]++;
							}
						}
					}
				}.start();
			}
		} finally {
			prof.stop();
		}
		// Polls every 10 ms until every sender finishes or 10 seconds pass; senders still running
		// after that are not waited for.
		while (countOf(counts, 2) < endSize && (System.currentTimeMillis() - start) < 10000) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {

			}
		}
		log.info(new StringBuffer("send spend:").append(System.currentTimeMillis() - start).toString());
		synchronized (counts) {
			// Example: three pools, one unreachable and two replying OK give sent 2 and succeeded
			// 2, so lenient returns true and non-lenient returns false because 2 < 3; a sent
			// request without an acknowledgement makes the counts differ and fails either way.
			if (counts[1] != counts[0])
				return false;
			else if (!lenient && counts[1] < endSize)
				return false;
		}
		return true;
	}

	/**
	 * Logs a warning and returns null when the pool throws an unknown-host, IO or interrupt
	 * exception.
	 */
	private Connection newConnection(final ConnectionPool end) {
		final Profiler prof = ProfilerFactory.start("remote.client.new");
		try {
			Connection conn = null;
			try {
				conn = end.getConnection();
			} catch (UnknownHostException e) {
				warn(new StringBuffer(String.valueOf(end.hostName)).append(":").append(end.port).append(" is unknown, due to ").append(e).toString());
			} catch (IOException e) {
				warn(new StringBuffer(String.valueOf(end.hostName)).append(":").append(end.port).append(" is unreachable, due to ").append(e).toString());
			} catch (InterruptedException e) {
				warn(new StringBuffer("cannnot get connection, but interruptted due to ").append(e).toString());
			}
			return conn;
		} finally {
			prof.stop();
		}
	}

	/**
	 * Reads a counter under the same lock the sender threads use.
	 */
	private static int countOf(final int[] counts, final int i) {
		synchronized (counts) {
			return counts[i];
		}
	}

	private void info(String msg) {
		log.info(msg);
	}

	private void warn(String msg) {
		log.warn(msg);
	}

	private void error(String msg, Exception e) {
		log.error(msg, e);
	}

	private void error(String msg) {
		log.error(msg);
	}

	static {
		// Registers the "methodCall" alias for MethodCall only when XmlFormat has no format for it
		// yet.
		if (XmlFormat.getInstance(methodCallClass == null ? (methodCallClass = methodCallClass("com.melvitix.pe.service.rpc.MethodCall")) : methodCallClass) == null)
			XmlFormat.setAlias(methodCallClass == null ? (methodCallClass = methodCallClass("com.melvitix.pe.service.rpc.MethodCall")) : methodCallClass, "methodCall");
		xmlPacket = new XmlPacket();
		log = LogFactory.getLog(endPointClass == null ? (endPointClass = endPointClass("com.melvitix.pe.service.rpc.PooledEndPoint")) : endPointClass);
		OK_MSG = "distEndPoint->Ok".getBytes();
		ERR_MSG = "distEndPoint->Error".getBytes();
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, which makes the static initializer fail.
	 */
	static Class methodCallClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException details) {
			throw new NoClassDefFoundError(details.getMessage());
		}
	}

	static Class endPointClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException details) {
			throw new NoClassDefFoundError(details.getMessage());
		}
	}


}
