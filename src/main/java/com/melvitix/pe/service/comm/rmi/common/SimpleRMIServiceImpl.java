/*
 * Server side of SimpleRMIService: each overload asks the concurrency policy to admit the request,
 * passes admitted requests to rmiServiceHandler, and releases the admission afterward. A null from
 * acquire means there is no room, and the answer is a ServerBusyRemoteException, which the client
 * retries. The handler must be set before the first call; the policy defaults to
 * RMIConcurrentPolicyImpl and can be replaced.
 */
package com.melvitix.pe.service.comm.rmi.common;

import com.melvitix.pe.channel.stream.rmiservice.RMIServiceHandler;
import com.melvitix.pe.service.comm.rmi.server.RMIConcurrentPolicy;
import com.melvitix.pe.service.comm.rmi.server.RMIConcurrentPolicyImpl;

import java.rmi.RemoteException;
import java.util.Map;

public class SimpleRMIServiceImpl implements SimpleRMIService {
	private RMIServiceHandler rmiServiceHandler;

	private RMIConcurrentPolicy rmiConcurrentPolicy = new RMIConcurrentPolicyImpl();

	public byte[] call(byte[] request, int retryCount) throws RemoteException {
		// The returned id is the token that free expects, so it is kept for the finally block.
		Object id = rmiConcurrentPolicy.acquire(request, retryCount);
		if (id != null) {
			try {
				return rmiServiceHandler.call(request);
			} catch (Exception e) {
				// Only the exception's toString text crosses the wire, without its cause or stack
				// trace, and the client treats it as a non-busy failure.
				throw new RemoteException(e.toString());
			} finally {
				// Runs whether the handler returns or throws, so free is called once for each
				// admitted request.
				rmiConcurrentPolicy.free(id);
			}
		} else {
			// No free is needed here because nothing was acquired.
			throw new ServerBusyRemoteException();
		}
	}

	public String call(String request, int retryCount) throws RemoteException {
		Object id = rmiConcurrentPolicy.acquire(request, retryCount);
		if (id != null) {
			try {
				return rmiServiceHandler.call(request);
			} catch (Exception e) {
				throw new RemoteException(e.toString());
			} finally {
				rmiConcurrentPolicy.free(id);
			}
		} else {
			throw new ServerBusyRemoteException();
		}
	}

	public Map call(Map request, int retryCount) throws RemoteException {
		Object id = rmiConcurrentPolicy.acquire(request, retryCount);
		if (id != null) {
			try {
				return rmiServiceHandler.call(request);
			} catch (Exception e) {
				throw new RemoteException(e.toString());
			} finally {
				rmiConcurrentPolicy.free(id);
			}
		} else {
			throw new ServerBusyRemoteException();
		}
	}

	public void setRmiServiceHandler(RMIServiceHandler rmiServiceHandler) {
		this.rmiServiceHandler = rmiServiceHandler;
	}

	public RMIConcurrentPolicy getRmiConcurrentPolicy() {
		return rmiConcurrentPolicy;
	}

	public void setRmiConcurrentPolicy(
			RMIConcurrentPolicy rmiConcurrentPolicy) {
		this.rmiConcurrentPolicy = rmiConcurrentPolicy;
	}
}
