/*
 * Caps concurrent requests at maxConcurrentRequest using an atomic in-use counter. acquire returns
 * a Handle holding a sequence number and start time, or null when the cap is reached. free
 * releases a non-null handle and adds the time it was held to totalDelayTime. Counts of acquires,
 * frees, rejections and held time are exposed through getters.
 */
package com.melvitix.pe.service.comm;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ThrottlePolicyImpl implements ThrottlePolicy {
	private AtomicInteger ai = new AtomicInteger(0);

	private int maxConcurrentRequest = 500;

	private AtomicLong busyCount = new AtomicLong(0);
	private AtomicLong acquireCount = new AtomicLong(0);

	private AtomicLong freeCount = new AtomicLong(0);

	private AtomicLong totalDelayTime = new AtomicLong(0);

	class Handle {
		private long index;
		private long startTime;

		Handle(long index, long startTime) {
			this.index = index;
			this.startTime = startTime;
		}

	}

	public Object acquire(Object request, int retryCount) {
		// Incrementing first and undoing on overflow makes the check and the reservation one
		// atomic step. With a cap of 500, the 501st concurrent caller sees 501, backs out and gets
		// null.
		int count = ai.incrementAndGet();
		if (count > maxConcurrentRequest) {
			ai.decrementAndGet();
			busyCount.incrementAndGet();
			return null;
		}
		long index = acquireCount.incrementAndGet();
		return new Handle(index, System.currentTimeMillis());
	}

	public void free(Object id) {
		// Freeing the null returned by a rejected acquire does nothing, so callers can pass back
		// whatever acquire returned.
		if (id != null) {
			ai.decrementAndGet();
			freeCount.incrementAndGet();
			Handle handle = (Handle) id;
			long endTime = System.currentTimeMillis();
			long delayTime = endTime - handle.startTime;
			totalDelayTime.addAndGet(delayTime);
		}
	}

	public long getAcquireCount() {
		return acquireCount.longValue();
	}

	public long getFreeCount() {
		return freeCount.longValue();
	}

	public long getBusyCount() {
		return busyCount.longValue();
	}

	public long getTotalDelayTime() {
		return totalDelayTime.longValue();
	}

	public int getUsingCount() {
		return ai.intValue();
	}

	public int getMaxConcurrentRequest() {
		return maxConcurrentRequest;
	}

	public void setMaxConcurrentRequest(int maxConcurrentRequest) {
		this.maxConcurrentRequest = maxConcurrentRequest;
	}

}
