/*
 * Listens on one local port for the connection that carries replies and hands each decoded message
 * to the Future waiting under its sequence key. start() opens the server socket and runs the
 * accept loop on its own thread. Each accepted connection gets a ReceiveThread, and a newer
 * connection interrupts and closes the older one, so only one is read at a time. acceptThread
 * works as an ownership token: a loop whose thread no longer matches it stops and leaves cleanup
 * to the current owner.
 */
package com.melvitix.pe.service.comm.tcp.dual.ext;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.service.comm.tcp.dual.Future;
import com.melvitix.pe.service.comm.tcp.dual.HeartBeatProcessor;
import com.melvitix.pe.service.comm.tcp.dual.SequenceResolver;
import com.melvitix.pe.service.comm.tcp.dual.StreamException;
import com.melvitix.pe.service.comm.tcp.dual.StreamReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接收者
 * 
 */
public class Receiver extends ServerSocketBean implements Runnable {
	private static final Log logger = LogFactory.getLog(Receiver.class);

	private volatile boolean closed = false;
	private ServerSocket ss = null;

	private SequenceResolver sequenceResolverForReceive;
	private StreamReceiver receiver;
	private HeartBeatProcessor heartBeatProcessor;

	/** 共享的Future集合 */
	private ShareFutures shareFutures;
	private String name;
	private Thread receiveThread;
	/** 当前有效的接收连接线程 */
	private volatile Thread acceptThread;


	private int delay;
	private int period;

	public Receiver(String name) {
		this.name = name;
	}

	/**
	 * 启动Server
	 */
	public synchronized void start() throws IOException {
		Thread t = new Thread(this, name);
		// Publishing the new thread before destroy() closes the old server socket means an earlier
		// accept loop, woken by that close, sees it is no longer the owner and exits without
		// touching the new socket.
		acceptThread = t;
		destroy();
		closed = false;
		ss = createServerSocket();
		t.start();
		logger.info(name + " started");
	}

	@Override
	public void run() {
		int count = 0;
		try {
			while (!closed && acceptThread == Thread.currentThread()) {
				try {
					Socket accepted = ss.accept();
					++count;
					// close() or a restart may have happened while accept() was blocked, so the
					// new socket is dropped.
					if (closed || acceptThread != Thread.currentThread()) {
						closeSocket(accepted);
						break;
					}
					// With linger 0, close() resets the connection at once instead of draining
					// unsent data.
					accepted.setSoLinger(true, 0);
					log.info(name + " accepted new socket: " + accepted);
					// 服务端每个socket采用单独线程模式
					if (receiveThread != null) {
						receiveThread.interrupt();
					}
					receiveThread = new ReceiveThread(accepted, name + "_rcv_thread_" + count);
					receiveThread.start();
				} catch (IOException e) {
					// If the loop is still the owner, an accept failure closes the server socket
					// and the current receive thread. A new server socket is then opened unless
					// the receiver is closed. If that also fails, closed is set and the loop ends.
					synchronized (this) {
						if (acceptThread != Thread.currentThread()) {
							break;
						}
						// 出错停止接受新连接, 并关闭连接
						destroy();
						if (!closed) {
							try {
								ss = createServerSocket();
							} catch (IOException e1) {
								// 新建不成功, 关闭服务
								logger.error(e1.getMessage(), e1);
								closed = true;
							}
						}
					}
				}
			}
		} finally {
			synchronized (this) {
				// Only the owning thread cleans up, so a loop replaced by start() cannot close the
				// new server socket.
				if (acceptThread == Thread.currentThread()) {
					destroy();
				}
			}
		}
	}

	private void closeServerSocket() {
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		ss = null;
	}

	private void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * 关闭服务
	 */
	public synchronized void close() {
		closed = true;
		destroy();
	}

	/**
	 * 关闭服务器
	 */
	private void destroy() {
		closeServerSocket();
		if (receiveThread != null) {
			receiveThread.interrupt();
		}
	}

	/**
	 * 接收线程
	 */
	class ReceiveThread extends Thread {
		Socket me;
		Timer timer;
		/**
		 * Time of the latest message in milliseconds; it is 0 until the first message arrives and
		 * again after the check timer fires.
		 */
		AtomicLong last = new AtomicLong(0);

		ReceiveThread(Socket accepted, String name) {
			me = accepted;
			setName(name);
		}

		private void closeTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		public void run() {
			if (sequenceResolverForReceive == null) {
				throw new IllegalArgumentException("sequenceResolverForReceive is null, please config it first.");
			}
			closeTimer();
			// The check runs every period ms after delay ms. With period 30000, a connection whose
			// last message came 31000 ms ago is interrupted and closed. A connection that has sent
			// nothing keeps last at 0 and is never closed by this check.
			if (Receiver.this.period > 0) {
				timer = new Timer(Receiver.this.name + "_heart_beat_check_timer", false);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						long lastValue = last.get();
						if (lastValue != 0 && (System.currentTimeMillis() - lastValue) > Receiver.this.period) {
							// Reset to 0 so the same silence triggers the close only once.
							last.set(0);
							interrupt();
							closeSocket(me);
							if (logger.isInfoEnabled()) {
								logger.info("heart beat timer closed " + me);
							}
						}
					}
				}, Receiver.this.delay, Receiver.this.period);
			}
			try {
				while (!isInterrupted()) {
					byte[] respData = receive(me.getInputStream());
					// Heartbeats still refresh this timestamp, which is what keeps the check timer
					// from closing the link.
					last.set(System.currentTimeMillis());
					// 如果是心跳包, 则忽略
					if (heartBeatProcessor != null && heartBeatProcessor.isHeartBeat(respData)) {
						continue;
					}
					// 找到对应的Future
					String key = sequenceResolverForReceive.resolve(respData);
					Future future = shareFutures.getFuture(key);
					if (future != null) {
						// 设置Future
						future.setCompleted(respData);
					} else {
						log.warn("no response future found (complete): " + key + "==>" + CsiiUtils.bytes2HexStr(respData));
					}
				}
			} catch (StreamException e) {
				// A StreamException carries the header bytes read so far, which is enough to
				// resolve the key and fail just that request. The thread then ends and its socket
				// is closed.
				byte[] head = e.getContent();
				// 找到对应的Future
				String key = sequenceResolverForReceive.resolve(head);
				Future future = shareFutures.getFuture(key);
				if (future != null) {
					// 设置Future
					future.setFailed(e);
				} else {
					log.warn("no response future found (fail): " + key);
				}
				return;
			} catch (IOException e1) {
				log.warn("error in receiving, socket will close: " + e1.getMessage());
				return;
			} finally {
				closeSocket(me);
				closeTimer();
			}
		}

		public void interrupt() {
			super.interrupt();
			// Closing the socket as well frees a thread blocked in a socket read, which does not
			// react to the interrupt flag alone.
			closeSocket(me);
		}
	}

	/**
	 * 接收数据
	 */
	protected byte[] receive(InputStream in) throws IOException {
		if (receiver != null) {
			return receiver.receive(in);
		}
		throw new IllegalArgumentException("streamReceiver for response is null, please config it first.");
	}

	public void setReceiver(StreamReceiver receiver) {
		this.receiver = receiver;
	}

	public void setSequenceResolverForReceive(SequenceResolver sequenceResolverForReceive) {
		this.sequenceResolverForReceive = sequenceResolverForReceive;
	}

	public void setHeartBeatProcessor(HeartBeatProcessor heartBeatProcessor) {
		this.heartBeatProcessor = heartBeatProcessor;
	}

	public void setShareFutures(ShareFutures shareFutures) {
		this.shareFutures = shareFutures;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

}
