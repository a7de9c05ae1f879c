/*
 * Client for SimpleRMIService that looks the service up in an RMI registry on first use, caches
 * the stub, and retries while the server reports that it is busy. Each call overload sends the
 * request with the current retry count and sleeps retryWaitTime milliseconds after each busy
 * reply. After maxRetryCount attempts it gives up with a locally thrown ServerBusyRemoteException.
 * Connection failures clear the cached stub so that the next call looks it up again, while the
 * registry handle stays cached.
 */
package com.melvitix.pe.service.comm.rmi.client;

import com.melvitix.pe.service.comm.rmi.common.ServerBusyRemoteException;
import com.melvitix.pe.service.comm.rmi.common.SimpleRMIService;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Map;

public class SimpleRMIClient {
	private String registryHost = "localhost";
	private int registryPort = 12345;
	private RMIClientSocketFactory rmiClientSocketFactory;
	private Registry registry;

	private SimpleRMIService simpleRMIService;

	private String rmiServiceName = "SimpleRMIService";

	private int maxRetryCount = 15;
	private int retryWaitTime = 1000;

	protected void lookup(String rmiServiceName) throws RemoteException,
			NotBoundException {

		// The registry handle is created once and reused, and only the service stub is dropped on
		// errors, so changes to host or port after this point have no effect.
		if (registry == null)
			registry = LocateRegistry.getRegistry(registryHost, registryPort,
					rmiClientSocketFactory);

		simpleRMIService = (SimpleRMIService) registry.lookup(rmiServiceName);
	}

	public byte[] call(byte[] request) throws RemoteException,
			NotBoundException {
		// Read into a local so that a concurrent reset of simpleRMIService to null cannot affect
		// this call once it holds a stub.
		SimpleRMIService service = simpleRMIService;
		if (service == null) {
			synchronized (this) {
				lookup(this.rmiServiceName);
				service = simpleRMIService;
			}
		}
		int retryCount = 0;
		// With the defaults 15 and 1000, a server that stays busy sees retryCount 0 through 14,
		// and the client sleeps 15 times, about 15 seconds, before throwing. A maxRetryCount of 0
		// or less throws at once without making a call.
		while (retryCount < this.maxRetryCount) {
			try {
				// retryCount reaches the server, where it is passed to the concurrency policy's
				// acquire along with the request.
				return service.call(request, retryCount);
			} catch (ConnectException ce) {
				// 连接异常时清除simpleRMIService，以便在下一次请求时重新连接服务端
				synchronized (this) {
					// Only a ConnectException drops the stub in this overload; any other
					// RemoteException leaves it cached for the next call.
					simpleRMIService = null;
				}
				throw ce;
			} catch (ServerException be) {
				// RMI hands the server's ServerBusyRemoteException over inside a ServerException
				if (!(be.detail instanceof ServerBusyRemoteException)) throw be;
				retryCount++;
				try {
					Thread.sleep(this.retryWaitTime);
				} catch (InterruptedException ie) {
					// An interrupt ends the retrying early and also ends in
					// ServerBusyRemoteException.
					break;
				}
			}
		}

		// Thrown locally rather than inside a ServerException, which is how SimpleRMITransport
		// tells exhausted retries apart from other failures.
		throw new ServerBusyRemoteException();
	}

	/**
	 * Follows the same lookup, retry and reset rules as the byte[] overload.
	 */
	public String call(String request) throws RemoteException,
			NotBoundException {
		SimpleRMIService service = simpleRMIService;
		if (service == null) {
			synchronized (this) {
				lookup(this.rmiServiceName);
				service = simpleRMIService;
			}
		}
		int retryCount = 0;
		while (retryCount < this.maxRetryCount) {
			try {
				return service.call(request, retryCount);
			} catch (ConnectException ce) {
				// 连接异常时清除simpleRMIService，以便在下一次请求时重新连接服务端
				synchronized (this) {
					simpleRMIService = null;
				}
				throw ce;
			} catch (ServerException be) {
				// RMI hands the server's ServerBusyRemoteException over inside a ServerException
				if (!(be.detail instanceof ServerBusyRemoteException)) throw be;
				retryCount++;
				try {
					Thread.sleep(this.retryWaitTime);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}

		throw new ServerBusyRemoteException();
	}

	/**
	 * Unlike the other overloads, any failure other than a busy reply drops the cached stub, not
	 * just a ConnectException.
	 */
	public Map call(Map request) throws RemoteException, NotBoundException {
		SimpleRMIService service = simpleRMIService;
		if (service == null) {
			synchronized (this) {
				lookup(this.rmiServiceName);
				service = simpleRMIService;
			}
		}
		int retryCount = 0;
		while (retryCount < this.maxRetryCount) {
			try {
				return service.call(request, retryCount);
			} catch (ServerException be) {
				// This branch is listed before the Throwable branch because that branch would
				// otherwise also take busy replies, clear the stub and end the loop.
				if (!(be.detail instanceof ServerBusyRemoteException)) {
					synchronized (this) {
						simpleRMIService = null;
					}
					throw be;
				}
				retryCount++;
				try {
					Thread.sleep(this.retryWaitTime);
				} catch (InterruptedException ie) {
					break;
				}
			} catch (Throwable ce) {
				// 异常时清除simpleRMIService，以便在下一次请求时重新连接服务端
				synchronized (this) {
					simpleRMIService = null;
				}
				if (ce instanceof RemoteException) {
					throw (RemoteException) ce;
				}
				// Non-remote failures, including runtime exceptions and Errors, leave as a
				// RemoteException with this message key and the original as cause;
				// ConnectException and other RemoteExceptions are rethrown as they are.
				throw new RemoteException("pe.rmi.fatal_error", ce);
			}
		}

		throw new ServerBusyRemoteException();
	}

	public void setRmiServiceName(String rmiServiceName) {
		this.rmiServiceName = rmiServiceName;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	public void setRetryWaitTime(int retryWaitTime) {
		this.retryWaitTime = retryWaitTime;
	}

	public void setRegistryHost(String registryHost) {
		this.registryHost = registryHost;
	}

	public void setRegistryPort(int registryPort) {
		this.registryPort = registryPort;
	}
}
