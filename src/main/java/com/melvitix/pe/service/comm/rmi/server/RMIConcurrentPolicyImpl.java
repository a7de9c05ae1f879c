/*
 * Caps how many requests run at once with an atomic in-use counter. acquire reserves a slot and
 * returns a Handle stamped with the start time, or returns null and counts a busy rejection when
 * the cap is exceeded. free releases the slot and adds the elapsed milliseconds to a running
 * total. Each successful acquire must be paired with one free of its handle, or the in-use count
 * never drops back.
 */
package com.melvitix.pe.service.comm.rmi.server;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

public class RMIConcurrentPolicyImpl implements RMIConcurrentPolicy {

  private AtomicInteger usingCounter = new AtomicInteger(0);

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

  @Override
  public Object acquire(Object request, int retryCount) {

    // The counter is incremented first and then checked. With the default cap of 500, the 501st
    // concurrent caller sees 501, undoes its own increment and returns null, so a rejected call
    // leaves the count as it was.
    int count = usingCounter.incrementAndGet();

    if (count > maxConcurrentRequest) {
      usingCounter.decrementAndGet();
      busyCount.incrementAndGet();
      return null;
    }

    long index = acquireCount.incrementAndGet();
    return new Handle(index, System.currentTimeMillis());
  }

  @Override
  public void free(Object id) {
    // A null id is ignored, so passing along the null returned for a busy rejection does nothing.
    // Any other id must be a Handle returned by acquire.
    if (id != null) {
      usingCounter.decrementAndGet();
      freeCount.incrementAndGet();
      Handle handle = (Handle) id;
      long endTime = System.currentTimeMillis();
      // For example, a handle started at 1000 and freed at 1250 adds 250 ms to the total.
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

  /**
   * 累计处理时间.
   * 
   * @return long
   */
  public long getTotalDelayTime() {

    return totalDelayTime.longValue();
  }

  public int getUsingCount() {
    return usingCounter.intValue();
  }

  public int getMaxConcurrentRequest() {
    return this.maxConcurrentRequest;
  }

  /**
   * Only later acquire calls see the new cap; slots already held are not affected.
   */
  public void setMaxConcurrentRequest(int maxConcurrentRequest) {
    this.maxConcurrentRequest = maxConcurrentRequest;
  }
}
