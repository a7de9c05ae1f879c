/*
 * Chooses a recovery code for a RemoteException from its type and cause. A marshal failure is
 * retried unless its cause is NotSerializableException. An unmarshal failure caused by a socket
 * timeout only renews the stub, because the request had already been written. Connect failures and
 * NoSuchObjectException renew the stub and call again. Every other RemoteException returns
 * NO_RECOVER.
 */
package com.melvitix.pe.service.comm.rmi;

import java.io.NotSerializableException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类处理远程对象异常
 * 
 * 如果远程对象无法访问，如何进行重试. 
 * 
 * 
 */
final class RemoteExceptionHandlerImpl implements RemoteExceptionHandler {
	private static Log log = LogFactory.getLog("csii.RemoteExceptionHandler");

	/**
	 * 处理远程调用过程中发生的异常信息. 根据发生异常的类型，判断此时是否需要重新获取stub.
	 * 
	 */
	public int handleException(RemoteException re) {
		if (re instanceof MarshalException) {
			Throwable t = re.getCause();
			// Resending cannot help an argument that cannot be serialized, so the original
			// exception should be thrown.
			if (t instanceof NotSerializableException) {
				log.error("object is not serializable and not implements any interface");
				return NO_RECOVER;
			} else {
				return RECOVER_CALL_AGAIN;
			}
		} else if (re instanceof UnmarshalException) {
			Throwable t = re.getCause();
			if (t instanceof SocketTimeoutException) {
				log.warn("socket timeout, only recover stub");
				return RECOVER_ONLY;
			} else {
				return RECOVER_CALL_AGAIN;
			}
		} else if ((re instanceof ConnectIOException) || (re instanceof ConnectException)) {
			return RECOVER_CALL_AGAIN;
		} else if (re instanceof NoSuchObjectException) {
			return RECOVER_CALL_AGAIN;
		} else {
			// Includes subclasses not tested above, such as a plain RemoteException wrapping a
			// server-side error.
			return NO_RECOVER;
		}
	}
}
