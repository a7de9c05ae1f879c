/*
 * Lifecycle contract with start, restart, shutdown and a liveness check; unlike Notification and
 * Transport, it does not extend Service.
 */
package com.melvitix.pe.service.comm;

public interface Server {
	public void start();
	public void restart();
	public void shutdown();
	public boolean isAlive();
}
