/*
 * Declares acquire and free operations for requests, plus counts of acquires, frees, busy and
 * in-use requests, the concurrency limit and total delay.
 */
package com.melvitix.pe.service.comm;

public interface ThrottlePolicy {
	public Object acquire(Object request, int time);
	
	public void free(Object o);
	
	public long getAcquireCount();
	
	public long getFreeCount();
	
	public long getBusyCount();
	
	public int getUsingCount();
	
	public int getMaxConcurrentRequest();

	public long getTotalDelayTime();
	
}
