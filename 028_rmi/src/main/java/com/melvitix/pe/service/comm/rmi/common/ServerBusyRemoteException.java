package com.melvitix.pe.service.comm.rmi.common;

import java.rmi.RemoteException;

/**
 * Because it is a RemoteException, it crosses remote calls and the stub catch blocks unchanged.
 */
public class ServerBusyRemoteException extends RemoteException {
	private static final long serialVersionUID = 4328051226189451195L;

}
