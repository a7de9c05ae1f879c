package com.melvitix.pe.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Throttler: at most maximumRequestsPerPeriod calls start in each period.
 */
public class ThrottlerTest {

	@Test
	public void spreadsCallsOverPeriods() throws Exception {
		final Throttler throttler = new Throttler(5, 200, null);
		Thread[] threads = new Thread[3];
		long start = System.currentTimeMillis();
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 5; j++) {
						throttler.throttling();
					}
				}
			};
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			threads[i].join();
		}
		// 15 calls at 5 per 200 ms take three periods: the last starts 400 ms after the first.
		long elapsed = System.currentTimeMillis() - start;
		assertTrue("elapsed " + elapsed, elapsed >= 400 && elapsed < 2000);
	}
}
