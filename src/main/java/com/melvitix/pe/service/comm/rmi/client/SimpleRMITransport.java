/*
 * Adapts SimpleRMIClient to Transport by sending byte[] payloads through the inherited byte[] call
 * and returning the reply.
 */
package com.melvitix.pe.service.comm.rmi.client;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.rmi.common.ServerBusyRemoteException;
import com.melvitix.pe.validation.ValidationRuntimeException;

public class SimpleRMITransport extends SimpleRMIClient implements Transport {
	public Object submit(Object data) throws CommunicationException {
		try {
			return call((byte[]) data);
		} catch (ServerBusyRemoteException e) {
			// Reached only when the client's own retries end busy; the server's busy reply is
			// consumed by the retry loop, and here it surfaces unchecked.
			throw new ValidationRuntimeException("pe.rmi.server_busy");
		} catch (Exception e) {
			// Covers every other failure, including a ClassCastException for data that is not a
			// byte[].
			throw new CommunicationException("pe.rmi.call_fail", e);
		}
	}
}
