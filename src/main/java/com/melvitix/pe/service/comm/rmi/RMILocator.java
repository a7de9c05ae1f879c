/*
 * Resolves remote objects by registry name on the client side. On the first lookup or list, init()
 * installs a client socket factory built from the configured timeouts into RMINaming, once per
 * instance. RMIEndpoint.start also sets this factory. Short names become
 * "//registryHost:registryPort/name", and any failure is rethrown as a RuntimeException.
 */
package com.melvitix.pe.service.comm.rmi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 用于查找远程对象.
 * 
 *         <bean class="com.melvitix.pe.service.comm.rmi.RMILocator">
 *           <property name="readTimeout" value="6000" />
 *           <property name="registryHost" value=""/>
 *           <property name="registryPort" value="7700" />
 *         </bean>
 */
public class RMILocator {
	private static Log log = LogFactory.getLog("csii.RMILocator");
	/**
	 * Guarded by the synchronized init(), so the factory is installed at most once per instance.
	 */
	private transient boolean inited;
	private transient SecurityManager securityManager;

	private String registryHost = "";
	private int registryPort = 7700;

	private int readTimeout;
	private int connectTimeout;

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setRegistryHost(String registryHost) {
		this.registryHost = registryHost;
	}

	public void setRegistryPort(int registryPort) {
		this.registryPort = registryPort;
	}

	private synchronized void init() {
		if (!inited) {

			// A missing value takes its default, e.g. connectTimeout 0 with readTimeout 6000 gives
			// SimpleSocketFactory(CONN_TIMEOUT 5000, 6000); with neither set, RMINaming's factory
			// is left alone.
			if (readTimeout > 0 || connectTimeout > 0) {
				RMINaming.setSocketFactory(new RMISockets.SimpleSocketFactory(
						connectTimeout > 0 ? connectTimeout : RMISockets.CONN_TIMEOUT,
						readTimeout > 0 ? readTimeout : RMISockets.READ_TIMEOUT));
			}
			if (securityManager != null) {
				System.setSecurityManager(securityManager);
			}

			inited = true;
		}
	}

	public Object lookup(String name) {
		init();

		// init() runs before this check, so a null name still triggers initialization.
		if (name == null)
			throw new IllegalArgumentException("lookup name is null.");

		if (!name.startsWith("//")) {
			name = "//" + registryHost + ":" + registryPort + "/" + name;
		}
		try {
			Object o = RMINaming.lookup(name);
			log.info("lookup and found " + name);
			return o;
		} catch (Exception e) {
			throw new RuntimeException("Lookup Object from registry error.", e);
		}
	}

	public String[] list() {
		init();

		try {
			return RMINaming.list("//" + registryHost + ":" + registryPort + "/");
		} catch (Exception e) {
			throw new RuntimeException("List registry Objects error.", e);
		}
	}

}
