package com.melvitix.pe.service.comm.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * The client side of a bean that RMINaming exports: every call on the proxy of the exposed
 * interfaces goes to invokeRemote of the remote object. After a RemoteException the
 * RemoteExceptionHandler decides whether the stub is looked up again and whether the call is
 * made again.
 */
final class RemoteObjectInvocationHandler implements InvocationHandler {

	private static final RemoteExceptionHandler exceptionHandler = new RemoteExceptionHandlerImpl();

	private static final RemoteExceptionRecoveryStrategyFactory strategyFactory = new RemoteExceptionRecoveryStrategyFactoryImpl();

	private final String name;

	private volatile RemoteObject remoteObject;

	RemoteObjectInvocationHandler(String name, RemoteObject remoteObject) {
		this.name = name;
		this.remoteObject = remoteObject;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) return Boolean.valueOf(proxy == args[0]);
			if ("hashCode".equals(method.getName())) return new Integer(System.identityHashCode(proxy));
			return "RemoteObject[" + name + "]";
		}
		RemoteObject current = remoteObject;
		try {
			return call(current, method, args);
		} catch (RemoteException e) {
			int action = exceptionHandler.handleException(e);
			if (action == RemoteExceptionHandler.NO_RECOVER) throw e;
			RemoteObject renewed = strategyFactory.getRecoveryStrategy(name).recoverFromRemoteException(current, e);
			if (renewed == null) throw e;
			remoteObject = renewed;
			if (action == RemoteExceptionHandler.RECOVER_CALL_AGAIN) return call(renewed, method, args);
			throw e;
		}
	}

	private Object call(RemoteObject target, Method method, Object[] args) throws Throwable {
		Class[] types = method.getParameterTypes();
		boolean[] wasPrimitive = new boolean[types.length];
		Class[] sent = RMINaming.box(types, wasPrimitive);
		try {
			return target.invokeRemote(method.getName(), sent, wasPrimitive, args,
					RMINaming.interfaceHash(method.getDeclaringClass()));
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
