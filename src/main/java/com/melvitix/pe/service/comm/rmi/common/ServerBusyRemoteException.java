package com.melvitix.pe.service.comm.rmi.common;

import java.rmi.RemoteException;

/**
 * Like every RemoteException the server throws, it reaches the client as the detail of a
 * java.rmi.ServerException.
 */
public class ServerBusyRemoteException extends RemoteException {
	private static final long serialVersionUID = 4328051226189451195L;

}
