package com.melvitix.pe.service.comm.rmi;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 远程调用类包裹接口. 
 * 
 * 接口支持调用远程方法。与 Java Dynamic Proxy 不同的是，调用需要提供方法名和参数类型。
 * 
 * 该接口与框架关联紧密.
 * 
 */
interface RemoteObject extends Remote {

	/**
	 * 
	 * 返回远程对象暴露的接口.
	 * 
	 * @throws RemoteException
	 */
	public Class[] exposedInterfaces() throws RemoteException;

	/**
	 * 
	 * 调用远程方法.
	 * 
	 * @param methodName 方法名.
	 * @param parameterTypes 参数类型.
	 * @param wasPrimitive 是否为基础类型.
	 * @param parameter 参数.
	 * @param interfaceHash 本地接口信息的hash.
	 * @throws RemoteException
	 * @throws RemoteObjectException
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 */
	public Object invokeRemote(String methodName, Class[] parameterTypes, boolean wasPrimitive[],
			Object[] parameter, long interfaceHash) throws RemoteException, RemoteObjectException,
			InvocationTargetException, IllegalArgumentException;

}
