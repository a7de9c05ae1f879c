/*
 * Remote contract shared by client and server: one call per payload type, each also carrying how
 * many busy retries the caller has already made.
 */
package com.melvitix.pe.service.comm.rmi.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface SimpleRMIService extends Remote {
	public byte[] call(byte[] request, int retryCount) throws RemoteException;

	public String call(String string, int retryCount) throws RemoteException;

	public Map call(Map request, int retryCount) throws RemoteException;
}
