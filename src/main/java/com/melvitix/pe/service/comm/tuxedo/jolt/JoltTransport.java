/*
 * Sends a byte payload to one Tuxedo service through a Jolt session pool and returns the reply
 * bytes. submit casts its context to byte[] and passes the configured service and field names to
 * call. One field name carries both the request and the reply, and the pool comes from the
 * injected JoltSessionPoolFactory.
 */
package com.melvitix.pe.service.comm.tuxedo.jolt;

import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.servlet.ServletSessionPool;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

public class JoltTransport implements Transport {
	
	private String serviceName;
	
	private String serviceParaName;
	
	private JoltSessionPoolFactory joltSessionPoolFactory;

	protected byte[] call(byte[] inBuffer, String serviceName,
			String serviceParaName) throws CommunicationException {
		ServletSessionPool sessionPool = joltSessionPoolFactory.getSessionPool();
		// A null pool from the factory becomes a CommunicationException instead of a
		// NullPointerException further down.
		if (sessionPool == null) {
			throw (new CommunicationException("Can't get session"));
		}
		String svc = serviceName;

		DataSet inbuf = new DataSet();
		inbuf.setValue(serviceParaName, inBuffer);

		Result outbuf = sessionPool.call(svc, inbuf, null);

		// Application code 0 returns the reply field as-is. Any other code, for example 3, is
		// raised under the tuxedo_error message key with the code as its single argument, new
		// Integer(3).
		if (outbuf.getApplicationCode() == 0) {
			byte[] s = (byte[]) outbuf.getValue(serviceParaName, null);
			return s;

		} else {
			throw (new CommunicationException("tuxedo_error", new Object[] { new Integer(
					outbuf.getApplicationCode()) }));
		}

	}

	/**
	 * context must be the request byte array; any other type fails the cast with
	 * ClassCastException.
	 */
	public Object submit(Object context) throws CommunicationException {
		byte[] data = call((byte[])context,serviceName,serviceParaName);
		return data;
	}

	/**
	 * @return Returns the serviceName.
	 */
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * @return Returns the serviceParaName.
	 */
	public String getServiceParaName() {
		return serviceParaName;
	}
	/**
	 * @param serviceName The serviceName to set.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * @param serviceParaName The serviceParaName to set.
	 */
	public void setServiceParaName(String serviceParaName) {
		this.serviceParaName = serviceParaName;
	}
	/**
	 * @return Returns the joltSessionPoolFactory.
	 */
	public JoltSessionPoolFactory getJoltSessionPoolFactory() {
		return joltSessionPoolFactory;
	}
	/**
	 * @param joltSessionPoolFactory The joltSessionPoolFactory to set.
	 */
	public void setJoltSessionPoolFactory(
			JoltSessionPoolFactory joltSessionPoolFactory) {
		this.joltSessionPoolFactory = joltSessionPoolFactory;
	}
}
