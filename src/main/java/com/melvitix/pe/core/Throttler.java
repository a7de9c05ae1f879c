/*
 * Limits how often throttling() may return to at most maximumRequestsPerPeriod calls per
 * timePeriodMillis window, blocking callers that go beyond it. nextSlot, synchronized on the
 * instance, gives each call a place in the shared current TimeSlot. When that slot is used up,
 * nextSlot replaces it with one starting at the later of now or the old window's end. throttling
 * then sleeps until its slot's start time if that is still ahead. TimeSlot copies the limit and
 * the period when it is built, so setter changes only reach later slots.
 */
package com.melvitix.pe.core;

import org.slf4j.Logger;

public class Throttler {
	
	private Logger logger;
    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;

    //time slot for current time period
    private TimeSlot slot;

    /**
     * Defaults to a 1000 ms period and no logger, so trace and debug output are skipped.
     */
    public Throttler(long maximumRequestsPerPeriod) {
        this(maximumRequestsPerPeriod, 1000, null);
    }
    
    public Throttler(long maximumRequestsPerPeriod, long timePeriodMillis, Logger logger) {        
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.timePeriodMillis = timePeriodMillis;
        this.logger = logger;
    }

    public String toString() {
        return "Throttler[requests: " + this.maximumRequestsPerPeriod + " per: "
            + this.timePeriodMillis + " (ms)]";
    }

    public long getMaximumRequestsPerPeriod() {
        return this.maximumRequestsPerPeriod;
    }

    public void setMaximumRequestsPerPeriod(long requests) {
        this.maximumRequestsPerPeriod = requests;
    }

    public long getTimePeriodMillis() {
        return this.timePeriodMillis;
    }

    public void setTimePeriodMillis(long timePeriod) {
        this.timePeriodMillis = timePeriod;
    }

    /**
     * Example with a limit of 2 per 1000 ms: three calls at t=0 get slots starting at 0, 0 and
     * 1000, so the third call waits about one second.
     */
    public void throttling() {
        TimeSlot current = nextSlot();
        if (!current.isActive()) {
            waitUntil(current.startTime);
        }
    }

    /**
     * When zero millis remain the loop still runs, and since sleep ignores non-positive values it
     * spins until the clock passes the target.
     */
    protected void waitUntil(long timeMillis) {
        long sleep;

        // Loops because the sleep can end early. An interrupt is logged, the interrupted status is
        // restored and the wait ends.
        while ((sleep = timeMillis - currentSystemTime()) >= 0) {
            try {
	            sleep(sleep);
	        }
	        catch (InterruptedException e) {
	            handleSleepInteruptedException(e);
	            Thread.currentThread().interrupt();
	            return;
	        }
        }
    }

    //sleep for the given millis, nothing for non-positive values
    protected void sleep(long millis) throws InterruptedException {
        if (millis <= 0) {
            return;
        }

        if (this.logger != null && this.logger.isTraceEnabled()) {
            this.logger.trace("Sleeping for: " + millis + " millis");
        }
        Thread.sleep(millis);
    }

    //log interupted exception
    protected void handleSleepInteruptedException(InterruptedException e) {
        if (this.logger != null && this.logger.isDebugEnabled()) {
            this.logger.debug("Sleep interupted: " + e, e);
        }
    }

    /**
     * The null check, the replacement and the decrement run under one lock, so concurrent callers
     * never overfill a slot; with a positive limit each slot takes exactly that many calls before
     * a new one is made.
     */
    protected synchronized TimeSlot nextSlot() {
        if (this.slot == null) {
            this.slot = new TimeSlot();
        }

        if (this.slot.isFull()) {
            this.slot = this.slot.next();
        }

        this.slot.assign();

        return this.slot;
    }

    protected class TimeSlot {
        private long capacity;
        private final long duration;
        private final long startTime;

        protected TimeSlot() {
            this(System.currentTimeMillis());
        }

        protected TimeSlot(long startTime) {
            this.capacity = maximumRequestsPerPeriod;
            this.duration = timePeriodMillis;
            this.startTime = startTime;
        }

        //assign a request, then the capacity count decrease one
        protected void assign() {
            this.capacity--;
        }

        //calculate next time slot for exceed slot
        protected TimeSlot next() {
            // Idle time is not saved up: after a slot that started at 1000 with a 1000 ms
            // duration, the next starts at 2000 if now is 1500, but at 3500 if now is 3500.
            return new TimeSlot(Math.max(System.currentTimeMillis(), this.startTime + this.duration));
        }

        //if current time beyond start time, then the slot is active
        protected boolean isActive() {
            if (this.startTime <= System.currentTimeMillis()) {
                return true;
            }

            return false;
        }

        //if capacity small or equal to zero, then the slot is occupied
        protected boolean isFull() {
            if (this.capacity <= 0) {
                return true;
            }

            return false;
        }
    }

    protected long currentSystemTime() {
        return System.currentTimeMillis();
    }

    public static void main(String[] args) throws Exception {
    	int threads = 100;
    	int times = 100;
		// With 100 threads making 100 calls each at 200 per second, the 10000 calls fill 50 slots,
		// so the run lasts about 49 seconds.
		final Throttler throttler = new Throttler(200);	
		long start = System.currentTimeMillis();
		// A one-element array serves as a counter that the anonymous threads can change, guarded
		// by the Throttler.class lock.
		final int[] latch = {threads};
    	for (int i = 0; i < threads; i++) {
    		new Thread() {
				public void run() {
					for (int i = 0; i < 100; i++) {
						throttler.throttling();
					}
					synchronized(Throttler.class) {
						latch[0]--;
					}
				}
    		}.start();
    	}
    	while (true) {
    		synchronized(Throttler.class) {
    			if (latch[0] <= 0) break;
    		}
    		Thread.sleep(10);
    	}
		System.out.println("finished: "+(System.currentTimeMillis()-start));
    }

}
