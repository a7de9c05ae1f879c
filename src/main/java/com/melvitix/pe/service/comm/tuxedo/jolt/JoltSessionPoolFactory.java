/*
 * Lazily starts the Jolt servlet session pool manager from injected properties and hands out the
 * pool named by the poolname property. setProperties must be called before the first
 * getSessionPool. The synchronized init runs startup once, then short-circuits on initFlag.
 */
package com.melvitix.pe.service.comm.tuxedo.jolt;

import bea.jolt.pool.servlet.ServletPoolManagerConfig;
import bea.jolt.pool.servlet.ServletSessionPool;
import bea.jolt.pool.servlet.ServletSessionPoolManager;

import java.util.Properties;

public class JoltSessionPoolFactory {
	public  ServletSessionPoolManager b_mgr;
	public  boolean initFlag = false;
	private Properties		properties;
	private String			poolName;
	
	private synchronized void init() {
		if(initFlag)
			return;
		try {
			 poolName = properties.getProperty("poolname");
			// 获得ServletSessionPoolManager对象，但切记应先调用
			// startup(Properties)，否则getSessionPoolManager()将得到null
			ServletPoolManagerConfig.startup(properties);
			b_mgr = ServletPoolManagerConfig
					.getSessionPoolManager();
			initFlag = true;
		} catch (Exception e) {
			// Any failure, including null properties, leaves the flag false, so the next
			// getSessionPool tries startup again.
			initFlag = false;
			throw new IllegalStateException("Jolt session pool manager startup failed", e);
		}

	}
	
	/** the Jolt pool settings given to ServletPoolManagerConfig.startup, with the pool's name under poolname */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public ServletSessionPool getSessionPool(){
		this.init();
		return b_mgr.getSessionPool(poolName);
	}
	
}
