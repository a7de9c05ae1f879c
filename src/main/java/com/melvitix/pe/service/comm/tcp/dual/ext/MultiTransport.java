/*
 * Sends request bytes over outbound connections picked in turn and waits for the reply, which
 * arrives on separate inbound listening ports. submit resolves a sequence key from the request and
 * registers a Future under it in the ShareFutures map that every Receiver also holds. It then
 * writes through a Sender and blocks until a Receiver reads a reply with the same key and
 * completes that Future. All setters must run before start(), which builds each Receiver and
 * Sender from the current field values; stop() closes them.
 */
package com.melvitix.pe.service.comm.tcp.dual.ext;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.dual.Future;
import com.melvitix.pe.service.comm.tcp.dual.HeartBeatGenerator;
import com.melvitix.pe.service.comm.tcp.dual.HeartBeatProcessor;
import com.melvitix.pe.service.comm.tcp.dual.SequenceResolver;
import com.melvitix.pe.service.comm.tcp.dual.StreamReceiver;

import com.alibaba.dubbo.common.utils.AtomicPositiveInteger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiTransport implements Transport {
	static class Address {
		String host;
		int port;

		Address(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	private List<Address> remoteAddresses;
	private List<Integer> localPorts;
	private boolean resueAddress;
	private int backlog;
	private int timeout;
	private int connectedTimeout;
	private boolean tcpNoDelay;
	private SequenceResolver sequenceResolverForSend;
	private SequenceResolver sequenceResolverForReceive;
	private StreamReceiver receiver;
	private HeartBeatProcessor heartBeatProcessor;
	private HeartBeatGenerator heartBeatGenerator;

	/** 共享的 Future 集合 */
	private ShareFutures shareFutures = new ShareFutures();

	/** 轮询选择发送者的计数 */
	private AtomicPositiveInteger index = new AtomicPositiveInteger(0);
	/**
	 * When true and a HeartBeatGenerator is set, each Receiver gets the generator's delay and
	 * interval and uses them to drop connections that stay silent too long.
	 */
	private boolean testHeartBeat = false;
	/**
	 * Filled by start(): one Receiver per local port and one Sender per remote address, in list
	 * order.
	 */
	private Receiver[] receivers;
	private Sender[] senders;

	/**
	 * Picks senders in turn: with 3 senders the counter values 0, 1, 2, 3 map to indexes 0, 1, 2,
	 * 0. start() must have filled senders first.
	 */
	private Sender getSender() {
		long index0 = index.getAndIncrement();
		int n = (int) (index0 % senders.length);
		return senders[n];
	}

	@Override
	public Object submit(Object data) throws CommunicationException {
		byte[] bytes = (byte[]) data;
		if (sequenceResolverForSend == null) {
			throw new IllegalArgumentException("sequenceResolverForSend is null, please config it first.");
		}
		// This key must equal what the receive-side resolver extracts from the reply, since the
		// key is the only link between them. The Future is registered before the send so that a
		// fast reply cannot arrive ahead of it, and a key still pending makes addFuture throw.
		String key = sequenceResolverForSend.resolve(bytes);
		// 放入队列
		Future future = shareFutures.addFuture(key);

		// 发送获取返回
		Sender sender = getSender();
		try {
			sender.send(bytes);
		} catch (IOException e) {
			// The write failed, so the registered Future is marked failed before the error is
			// rethrown to the caller.
			future.setFailed(e);
			// 向上抛出异常
			throw new CommunicationException(e);
		}

		try {
			return future.getResult(timeout);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			throw new CommunicationException("future_interrupted", e);
		} catch (Future.ExecutionException e) {
			throw new CommunicationException("future_execution", e.getCause());
		} catch (Future.TimeoutException e) {
			throw new CommunicationException("future_timeout", e);
		} catch (Future.CancellationException e) {
			throw new CommunicationException("future_cancel", e);
		}
	}

	public void setRemoteAddresses(String address) {
		remoteAddresses = new ArrayList<Address>();
		for (String s : address.split(",")) {
			s = s.trim();
			String[] array = s.split(":");
			if (array.length == 2) {
				remoteAddresses.add(new Address(array[0].trim(), Integer.parseInt(array[1].trim())));
			}
		}
	}

	/**
	 * Replaces the list from a string such as "7001,7002". Every entry must parse as an integer,
	 * so the empty entry in "7001,,7002" throws NumberFormatException.
	 */
	public void setLocalPorts(String ports) {
		localPorts = new ArrayList<Integer>();
		for (String s : ports.split(",")) {
			localPorts.add(Integer.valueOf(s.trim()));
		}
	}

	/**
	 * Receivers start before senders, and the local index shadows the round-robin field. If a
	 * start throws, the finally block calls stop() to close the instances already stored, and the
	 * exception then propagates. The failing instance was not yet placed in the array.
	 */
	public synchronized void start() throws IOException {
		receivers = new Receiver[localPorts.size()];
		int index = 0;
		for (int port : localPorts) {
			Receiver r = new Receiver("MultiTransport_RCV_" + index);
			if (backlog > 0) {
				r.setBacklog(backlog);
			}
			r.setPort(port);
			if (timeout > 0) {
				r.setTimeout(timeout);
			}
			r.setReuseAddress(resueAddress);
			r.setHeartBeatProcessor(heartBeatProcessor);
			r.setSequenceResolverForReceive(sequenceResolverForReceive);
			r.setShareFutures(shareFutures);
			r.setReceiver(receiver);
			// 测试心跳
			if (testHeartBeat && heartBeatGenerator != null) {
				r.setDelay(heartBeatGenerator.getDelay());
				r.setPeriod(heartBeatGenerator.getInterval());
			}
			boolean started = false;
			try {
				r.start();
				started = true;
			} finally {
				if (!started) {
					stop();
				}
			}
			receivers[index++] = r;
		}
		senders = new Sender[remoteAddresses.size()];
		index = 0;
		for (Address e : remoteAddresses) {
			Sender s = new Sender();
			s.setHost(e.host);
			s.setPort(e.port);
			s.setReuseAddress(resueAddress);
			s.setHeartBeatGenerator(heartBeatGenerator);
			if (timeout > 0) {
				s.setTimeout(timeout);
			}
			if (connectedTimeout > 0) {
				s.setConnectedTimeout(connectedTimeout);
			}
			s.setNoDelay(tcpNoDelay);
			boolean started = false;
			try {
				s.start();
				started = true;
			} finally {
				if (!started) {
					stop();
				}
			}
			senders[index++] = s;
		}
	}

	/**
	 * Array slots can be null after a start() that failed partway, hence the checks.
	 */
	public synchronized void stop() {
		if (receivers != null) {
			for (Receiver r : receivers) {
				if (r != null) {
					r.close();
				}
			}
		}
		if (senders != null) {
			for (Sender s : senders) {
				if (s != null) {
					s.close();
				}
			}
		}
	}
	
	public void setReuseAddress(boolean resueAddress) {
		this.resueAddress = resueAddress;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setSequenceResolverForSend(SequenceResolver sequenceResolverForSend) {
		this.sequenceResolverForSend = sequenceResolverForSend;
	}

	public void setSequenceResolverForReceive(SequenceResolver sequenceResolverForReceive) {
		this.sequenceResolverForReceive = sequenceResolverForReceive;
	}

	public void setStreamReceiver(StreamReceiver receiver) {
		this.receiver = receiver;
	}

	public void setHeartBeatProcessor(HeartBeatProcessor heartBeatProcessor) {
		this.heartBeatProcessor = heartBeatProcessor;
	}

	public void setHeartBeatGenerator(HeartBeatGenerator heartBeatGenerator) {
		this.heartBeatGenerator = heartBeatGenerator;
	}

	public void setTestHeartBeat(boolean testHeartBeat) {
		this.testHeartBeat = testHeartBeat;
	}

	public void setConnectedTimeout(int connectedTimeout) {
		this.connectedTimeout = connectedTimeout;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

}
