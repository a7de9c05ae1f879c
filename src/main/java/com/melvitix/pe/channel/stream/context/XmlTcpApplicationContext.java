/*
 * A Spring XML application context that, after loading its bean definitions, starts every Executor
 * bean and then every Server bean. On close it shuts the servers down before the executors. Config
 * locations default to "/tcp-config.xml" when none are set. The started beans are kept in lists,
 * so close stops exactly those.
 */
package com.melvitix.pe.channel.stream.context;

import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.util.StringUtils;

public class XmlTcpApplicationContext extends
		AbstractXmlApplicationContext {

	/**
	 * Default config location: "/tcp-config.xml".
	 */
	public static final String DEFAULT_CONFIG_LOCATION = "/tcp-config.xml";

	private String[] configLocations;
	
	private List servers;

	private List executors;
	
	public void setConfigLocations(String[] configLocations) {
		this.configLocations = configLocations;
	}

	/**
	 * Return the config locations for this application context.
	 * @return the config locations, or <code>null</code> if none specified explicitly
	 */
	protected String[] getConfigLocations() {
		return this.configLocations;
	}

	/**
	 * Uses the default location if no config locations are given, then
	 * refreshes the context and starts executors and servers.
	 */
	public void refresh() throws BeansException {
		setDisplayName("XmlTcpApplicationContext");
		if (this.configLocations == null || this.configLocations.length == 0) {
			this.configLocations = new String[] { DEFAULT_CONFIG_LOCATION };
		}
		super.refresh();
		// If any start fails, close stops whatever was already started, and the exception is then
		// rethrown.
		try {
			start();
		} catch (RuntimeException ex) {
			close();
			throw ex;
		}
	}

	public void start() {
		executors = new ArrayList();
		servers = new ArrayList();
		// Non-singleton beans are included and factory beans are not initialized eagerly; all
		// executors are started before any server.
		Map map = getBeansOfType(Executor.class, true, false);
		for(Iterator i=map.values().iterator(); i.hasNext();) {
			Executor executor = (Executor)i.next();
			executor.start();
			executors.add(executor);
		}
		
		map = getBeansOfType(Server.class, true, false);
		for(Iterator i=map.values().iterator(); i.hasNext();) {
			Server server = (Server)i.next();
			server.start();
			servers.add(server);
		}
	}

	public void close() {
		logger.info("Closing servers...");
		for(Iterator i=servers.iterator(); i.hasNext();) {
			Server server = (Server)i.next();
			server.shutdown();
		}
		logger.info("Closing executors...");
		// An interrupt during one executor's shutdown does not stop the loop, so the remaining
		// executors still shut down; the thread's interrupt flag is restored only after the
		// context itself has closed.
		boolean interrupted = false;
		for(Iterator i=executors.iterator(); i.hasNext();) {
			Executor executor = (Executor)i.next();
			try {
				executor.shutdown();
			} catch (InterruptedException e) {
				interrupted = true;
				logger.error("close executors", e);
			}
		}
		super.close();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString() + "; ");
		sb.append("config locations=["
				+ StringUtils.arrayToCommaDelimitedString(this.configLocations)
				+ "]; ");
		return sb.toString();
	}

}
