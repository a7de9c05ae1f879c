package com.melvitix.pe.service.jmx.util;

/**
 * Measures the heap used and the time spent from its creation to {@link #done()}, which prints
 * both to System.err.
 */
public class MemoryMonitor {

	private final long startMemory;
	private final long startTime;

	public MemoryMonitor() {
		startMemory = used();
		startTime = System.currentTimeMillis();
	}

	public void done() {
		System.err.println("memory used: " + (used() - startMemory) / 1024 + " KB, time spent: "
				+ (System.currentTimeMillis() - startTime) + " ms");
	}

	private static long used() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}
}
