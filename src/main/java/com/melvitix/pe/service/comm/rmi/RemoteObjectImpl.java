package com.melvitix.pe.service.comm.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * The server side of a bean that RMINaming exports: it runs each invokeRemote on the bean through
 * the exposed interface that declares the method. Clients reach it through RemoteObjectImpl_Stub.
 */
final class RemoteObjectImpl extends UnicastRemoteObject implements RemoteObject {

	private static final long serialVersionUID = 1L;

	private final transient Object bean;

	private final Class[] interfaces;

	RemoteObjectImpl(Object bean, Class[] interfaces, int port, RMIClientSocketFactory csf,
			RMIServerSocketFactory ssf) throws RemoteException {
		super(port, csf, ssf);
		this.bean = bean;
		this.interfaces = interfaces;
	}

	public Class[] exposedInterfaces() {
		return interfaces;
	}

	public Object invokeRemote(String methodName, Class[] parameterTypes, boolean[] wasPrimitive,
			Object[] parameter, long interfaceHash) throws RemoteObjectException,
			InvocationTargetException {
		Class[] types = RMINaming.unbox(parameterTypes, wasPrimitive);
		for (int i = 0; i < interfaces.length; i++) {
			Method method;
			try {
				method = interfaces[i].getMethod(methodName, types);
			} catch (NoSuchMethodException e) {
				continue;
			}
			if (RMINaming.interfaceHash(method.getDeclaringClass()) != interfaceHash) {
				throw new RemoteObjectException("interface " + method.getDeclaringClass().getName()
						+ " of the client differs from the server's");
			}
			try {
				return method.invoke(bean, parameter);
			} catch (IllegalAccessException e) {
				throw new RemoteObjectException("cannot call " + method, e);
			}
		}
		throw new RemoteObjectException("no exposed method " + methodName);
	}
}
