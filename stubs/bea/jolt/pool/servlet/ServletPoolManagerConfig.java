/*
 * Stand-in for Jolt's bea.jolt.pool.servlet.ServletPoolManagerConfig (see ServletSessionPool):
 * startup starts the pool named by the property poolname, whose sessions reach the Tuxedo domain
 * at the address of the property appaddrlist.
 */
package bea.jolt.pool.servlet;

import java.util.Properties;

public class ServletPoolManagerConfig {

	private static ServletSessionPoolManager manager;

	public static synchronized void startup(Properties properties) {
		String name = properties.getProperty("poolname");
		String address = properties.getProperty("appaddrlist");
		if (name == null || address == null) throw new IllegalArgumentException("poolname and appaddrlist are required");
		if (manager == null) manager = new ServletSessionPoolManager();
		manager.add(name, new ServletSessionPool(address));
	}

	public static synchronized ServletSessionPoolManager getSessionPoolManager() {
		return manager;
	}
}
