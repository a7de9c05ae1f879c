/*
 * Stand-in for Jolt's bea.jolt.pool.servlet.ServletSessionPoolManager (see ServletSessionPool):
 * the session pools started, by name.
 */
package bea.jolt.pool.servlet;

import java.util.HashMap;
import java.util.Map;

public class ServletSessionPoolManager {

	private final Map pools = new HashMap();

	synchronized void add(String name, ServletSessionPool pool) {
		pools.put(name, pool);
	}

	/** the pool of that name, or null */
	public synchronized ServletSessionPool getSessionPool(String name) {
		return (ServletSessionPool) pools.get(name);
	}
}
