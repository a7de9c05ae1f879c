package com.melvitix.pe.service.comm.rmi;

import java.rmi.RemoteException;

/**
 * 处理 RemoteException
 * 
 * NO_RECOVER: 不处理异常, 非网络层面的远程异常, 抛出原始异常.
 * 
 * RECOVER_ONLY: 当发生远程异常时，重连远程服务，但不再调用。
 * 
 * RECOVER_CALL_AGAIN: 当发生远程异常时，重连远程服务，并再次调用。
 */
interface RemoteExceptionHandler {
	public static final int NO_RECOVER = 0;
	public static final int RECOVER_ONLY = 1;
	public static final int RECOVER_CALL_AGAIN = 2;

	public int handleException(RemoteException re);
}
