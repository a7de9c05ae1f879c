/*
 * Checked exception declared by RemoteObject.invokeRemote, separate from RemoteException and
 * InvocationTargetException.
 */
package com.melvitix.pe.service.comm.rmi;

import java.io.Serializable;

/**
 * 远程服务异常.
 * 
 */
final class RemoteObjectException extends Exception implements Serializable {
	private static final long serialVersionUID = -3617103619154810450L;

	public RemoteObjectException() {
		super();
	}

	public RemoteObjectException(String desc) {
		super(desc);
	}

	public RemoteObjectException(String desc, Throwable cause) {
		super(desc, cause);
	}
}
