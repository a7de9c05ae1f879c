/*
 * Maps sequence keys to pending Futures shared by the sending and receiving sides. Each Future
 * removes its own key when its complete handler runs, and adding a key that is still pending
 * throws IllegalStateException.
 */
package com.melvitix.pe.service.comm.tcp.dual.ext;

import com.melvitix.pe.service.comm.tcp.dual.Future;

import java.util.concurrent.ConcurrentHashMap;

public class ShareFutures {
	private ConcurrentHashMap<String, Future> shareFutures = new ConcurrentHashMap<String, Future>();

	public Future addFuture(final String key) {
		Future future = new Future(new Future.CompleteHandler() {
			@Override
			public void complete() {
				synchronized (ShareFutures.this) {
					shareFutures.remove(key);
				}
			}
		});
		if (shareFutures.putIfAbsent(key, future) != null) {
			throw new IllegalStateException("unexpected error, duplicated sequence: " + key);
		}
		return future;
	}

	public Future getFuture(String key) {
		return shareFutures.get(key);
	}
	
	public void cancel() {
		for (Future f : shareFutures.values()) {
			f.cancel(true);
		}		
	}
}
