/*
 * Publishes beans as RMI remote objects and makes sure an RMI registry is reachable for them.
 * Setters hold the configuration, and start() puts socket factories built from the timeouts into
 * RMINaming. It then uses a registry already listening at registryHost:registryPort, or starts one
 * in this JVM, or forks an external registry command. register, setObjectMap and list each call
 * start() first, so the first of these calls brings the endpoint up. stop() unbinds every listed
 * name and then unexports a registry created in this JVM. start and stop are synchronized on the
 * instance and share the started flag.
 */
package com.melvitix.pe.service.comm.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 用于注册远程对象.
 * </p>
 * 
 *         <bean class="com.melvitix.pe.service.comm.rmi.RMIEndpoint">
 *           <property name="port" value="7700" />
 *           <property name="readTimeout" value="6000" />
 *         </bean>
 * 
 */
public class RMIEndpoint {
	private final static transient Log log = LogFactory.getLog("csii.RMIEndpoint");
	/**
	 * Becomes true only after newRegistry() returns; while false, unregister does nothing and stop
	 * returns at once.
	 */
	private transient boolean started;
	/**
	 * Assigned only when the registry is created in this JVM; it stays null when a listener was
	 * already found or a process was forked, so stop() then unexports nothing.
	 */
	private transient Registry registry;
	private transient SecurityManager securityManager;

	private String registryHost = "";
	private int registryPort = 7700;

	/**
	 * Port handed to RMINaming.rebind for each registered object, separate from registryPort.
	 */
	private int port;
	/**
	 * Socket timeouts, passed to setSoTimeout and connect as milliseconds; zero or negative means
	 * the RMISockets default is used.
	 */
	private int readTimeout;
	private int connectTimeout;
	private int acceptTimeout;

	/**
	 * When true and nothing is listening, the registry runs as an external registryCmd process
	 * instead of inside this JVM.
	 */
	private boolean registryFork;
	private String registryCmd = "rmiregistry";

	public void setPort(int port) {
		this.port = port;
	}

	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	public void setAcceptTimeout(int timeout) {
		this.acceptTimeout = timeout;
	}

	public void setRegistryHost(String registryHost) {
		this.registryHost = registryHost;
	}

	public void setRegistryPort(int registryPort) {
		this.registryPort = registryPort;
	}

	public void setRegistryFork(boolean fork) {
		this.registryFork = fork;
	}

	public void setRegistryCmd(String cmd) {
		this.registryCmd = cmd;
	}

	/**
	 * Calls start() first, so listing can create the registry; any failure comes back as a
	 * RuntimeException.
	 */
	public String[] list() {
		start();
		try {
			return RMINaming.list("//" + registryHost + ":" + registryPort + "/");
		} catch (Exception e) {
			throw new RuntimeException("List registry Objects error.", e);
		}
	}

	/**
	 * 启动 RMI 服务.
	 */
	public synchronized void start() {
		if (started)
			return;

		// Factories are replaced only if a related timeout is set, and an unset value falls back
		// to its default. For example, readTimeout 6000 with acceptTimeout 0 gives a server
		// factory of (ACPT_TIMEOUT 0, 6000).
		if (readTimeout > 0 || acceptTimeout > 0) {
			RMINaming.setServerSocketFactory(new RMISockets.SimpleServerSocketFactory(
					acceptTimeout > 0 ? acceptTimeout : RMISockets.ACPT_TIMEOUT,
					readTimeout > 0 ? readTimeout : RMISockets.READ_TIMEOUT));
		}

		if (readTimeout > 0 || connectTimeout > 0) {
			RMINaming.setSocketFactory(new RMISockets.SimpleSocketFactory(
					connectTimeout > 0 ? connectTimeout : RMISockets.CONN_TIMEOUT,
					readTimeout > 0 ? readTimeout : RMISockets.READ_TIMEOUT));
		}

		if (securityManager != null) {
			System.setSecurityManager(securityManager);
		}

		// Runs after the factories are installed, because in-process creation reads them back from
		// RMINaming.
		newRegistry();

		// If newRegistry throws, started stays false and the next call tries again.
		started = true;
		log.info("RMIEndpoint Started");
	}

	/**
	 * 关闭RMI 服务.
	 */
	public synchronized void stop() {
		if (!started)
			return;

		// list() calls start() again, but started is already true here, so it only lists.
		String[] beans = list();

		// The first unregister failure throws out of stop, which leaves started true and the
		// registry exported.
		for (int i = 0; i < beans.length; i++) {
			this.unregister(beans[i]);
		}

		try {
			if (registry != null) {
				// force=true unexports even while calls are in progress.
				UnicastRemoteObject.unexportObject(registry, true);
				log.info("stop registry server");
			}
		} catch (NoSuchObjectException e) {
			log.warn("fail stop registry server: " + e);
		}

		started = false;
		log.info("RMIEndpoint Stopped");
	}

	private void newRegistry() {
		// A connect probe with a 5000 ms timeout; any listener at that address is used as it is.
		if (RMISockets.isListening(registryHost, registryPort))
			return;

		// A registry can only be started when registryHost is a local address; an unresolvable
		// host also ends in a RuntimeException.
		if (!RMISockets.isLocalAddress(registryHost)) {
			throw new RuntimeException("Cannot located remote Registry Server.");
		}
		try {
			if (registryFork) {
				String cp = System.getProperty("java.class.path");
				// The child JVM gets this process's class path through the -J option.
				String[] cmdLine = { registryCmd, "-J-Djava.class.path=" + cp, String.valueOf(registryPort) };
				log.info("forking registry server on " + registryPort
						+ ", waiting 1000 seconds for starting.");
				Process proc = Runtime.getRuntime().exec(cmdLine);
				// sleep for Registry Server starting.
				Thread.sleep(1000);
				proc.getOutputStream().close();
				proc.getErrorStream().close();
				proc.getInputStream().close();
			} else {
				log.info("creating registry server on " + registryPort);
				registry = LocateRegistry.createRegistry(registryPort,
						RMINaming.getSocketFactory(), RMINaming.getServerSocketFactory());
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot started Registry Server.", e);
		}
	}

	/**
	 * remove remote objects.
	 * 
	 * ids not starting with // are resolved against the configured registry host and port.
	 * 
	 * @param id
	 */
	public void unregister(String id) {
		if (!started)
			return;

		// Short ids are qualified, e.g. "svc" with host "h" and port 7700 becomes "//h:7700/svc";
		// ids that start with "//" are used unchanged.
		if (!id.startsWith("//")) {
			id = "//" + registryHost + ":" + registryPort + "/" + id;
		}

		try {
			RMINaming.unbind(id);
			log.info("unregister " + id);
		} catch (Exception e) {
			throw new RuntimeException("Cannot unregister remote Objects.", e);
		}

	}

	public void register(String id, Object bean, Class[] interfaces) {
		start();

		if (!id.startsWith("//")) {
			id = "//" + registryHost + ":" + registryPort + "/" + id;
		}

		try {
			RMINaming.rebind(id, bean, interfaces, port);
			log.info("register " + id);
		} catch (Exception e) {
			throw new RuntimeException("Cannot register remote Objects.", e);
		}
	}

	public void register(String id, Object bean) {
		// Uses only the interfaces declared directly by the bean's own class, not those of its
		// superclasses, so a bean that inherits all its interfaces is rejected.
		Class[] infs = bean.getClass().getInterfaces();
		if (infs.length == 0) {
			throw new IllegalArgumentException("Interfaces is requried for bean");
		}
		this.register(id, bean, infs);
	}

	/**
	 * Each key must be a String. Entries register in map iteration order, and the first failure
	 * stops the remaining ones.
	 */
	public void setObjectMap(Map objs) {
		for (Iterator it = objs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String id = (String) e.getKey();
			Object obj = e.getValue();
			register(id, obj);
		}
	}

}
