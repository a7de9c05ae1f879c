/*
 * Returns the stub to use after a RemoteException on the current one; implementations must be
 * Serializable.
 */
package com.melvitix.pe.service.comm.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;

interface RemoteExceptionRecoveryStrategy extends Serializable {
	public RemoteObject recoverFromRemoteException(RemoteObject currentStub, RemoteException ex);
}
