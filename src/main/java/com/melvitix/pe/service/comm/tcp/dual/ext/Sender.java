/*
 * Keeps one long-lived outbound connection to a single host and port. The connection is opened
 * lazily and reopened after a failure, and a timer thread can send a heartbeat payload on it at a
 * fixed interval.
 */
package com.melvitix.pe.service.comm.tcp.dual.ext;

import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.service.comm.tcp.dual.HeartBeatGenerator;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送者
 */
public class Sender extends SocketBean {
	private Socket socket = null;
	private Timer timer;
	private HeartBeatGenerator heartBeatGenerator;

	/** 只有心跳新建时再使用 */
	public void start() {
		// A repeated start() cancels the earlier timer so only one heartbeat schedule runs.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (heartBeatGenerator != null) {
			// 定时任务使用独立线程运行
			timer = new Timer(false);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						newSocket(false);
						send(heartBeatGenerator.createPayload());
					} catch (IOException e) {
						// A failed heartbeat drops the socket so the next send opens a fresh one.
						closeSocket();
					}
				}
			}, heartBeatGenerator.getDelay(), heartBeatGenerator.getInterval());
		}
	}

	/**
	 * 以长连接方式发送
	 */
	private synchronized void newSocket(boolean force) throws IOException {
		// force reopens even a live socket; otherwise an open socket is reused.
		if (socket == null || socket.isClosed() || force) {
			closeSocket();
			Socket s = createSocket();
			s.setSoLinger(true, 0);
			log.info("new send socket: force: " + force + " " + s);
			socket = s;
		}
	}

	/**
	 * 发送数据
	 */
	public synchronized void send(byte[] data) throws IOException {
		// Both heartbeats and requests lock this instance, so their bytes never interleave on the
		// socket. A write error closes the socket so the next call reconnects.
		newSocket(false);
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			closeSocket();
			throw e;
		}
	}

	/**
	 * 关闭socket
	 */
	public synchronized void close() {
		closeSocket();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
	}

	public void setHeartBeatGenerator(HeartBeatGenerator heartBeatGenerator) {
		this.heartBeatGenerator = heartBeatGenerator;
	}

}
