package com.melvitix.pe.service.comm.rmi;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Like java.rmi.Naming, for names of the form //host:port/name, but it exports any bean: rebind
 * wraps the bean in a RemoteObjectImpl that exposes the given interfaces, and lookup gives a
 * proxy of those interfaces that calls the remote object. The socket factories set here are used
 * for the objects exported and the registries reached after that.
 */
public final class RMINaming {

	private static RMIClientSocketFactory socketFactory = RMISockets.DEFAULT_SOCKET_FACTORY;

	private static RMIServerSocketFactory serverSocketFactory = RMISockets.DEFAULT_SERVER_SOCKET_FACTORY;

	/** remote objects exported here and the stubs looked up, by normalized name */
	private static final Map exported = new HashMap();

	private static final Map stubs = new HashMap();

	private static final Class[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class,
			int.class, long.class, float.class, double.class };

	private static final Class[] WRAPPERS = { Boolean.class, Byte.class, Character.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class };

	private RMINaming() {
	}

	public static RMIClientSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public static void setSocketFactory(RMIClientSocketFactory factory) {
		socketFactory = factory;
	}

	public static RMIServerSocketFactory getServerSocketFactory() {
		return serverSocketFactory;
	}

	public static void setServerSocketFactory(RMIServerSocketFactory factory) {
		serverSocketFactory = factory;
	}

	/** host, port and name of //host:port/name (host may be empty: the local host) */
	private static Object[] parse(String url) {
		String s = url.startsWith("rmi:") ? url.substring(4) : url;
		if (!s.startsWith("//")) throw new IllegalArgumentException("not //host:port/name: " + url);
		s = s.substring(2);
		int slash = s.indexOf('/');
		String name = slash < 0 ? "" : s.substring(slash + 1);
		String address = slash < 0 ? s : s.substring(0, slash);
		int port = Registry.REGISTRY_PORT;
		int colon = address.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		}
		return new Object[] { address.length() == 0 ? null : address, new Integer(port), name };
	}

	private static Registry registry(Object[] parts) throws Exception {
		return LocateRegistry.getRegistry((String) parts[0], ((Integer) parts[1]).intValue(), socketFactory);
	}

	private static String key(Object[] parts) {
		return "//" + (parts[0] == null ? "" : parts[0]) + ":" + parts[1] + "/" + parts[2];
	}

	public static String[] list(String url) throws Exception {
		Object[] parts = parse(url);
		String[] names = registry(parts).list();
		for (int i = 0; i < names.length; i++) {
			names[i] = key(new Object[] { parts[0], parts[1], names[i] });
		}
		return names;
	}

	public static void rebind(String name, Object bean, Class[] interfaces, int port) throws Exception {
		Object[] parts = parse(name);
		RemoteObjectImpl remote = new RemoteObjectImpl(bean, interfaces, port, socketFactory, serverSocketFactory);
		try {
			registry(parts).rebind((String) parts[2], remote);
		} catch (Exception e) {
			UnicastRemoteObject.unexportObject(remote, true);
			throw e;
		}
		Object old;
		synchronized (exported) {
			old = exported.put(key(parts), remote);
		}
		if (old != null) UnicastRemoteObject.unexportObject((Remote) old, true);
	}

	public static void unbind(String name) throws Exception {
		Object[] parts = parse(name);
		registry(parts).unbind((String) parts[2]);
		Object old;
		synchronized (exported) {
			old = exported.remove(key(parts));
		}
		if (old != null) UnicastRemoteObject.unexportObject((Remote) old, true);
	}

	/**
	 * The object bound under name; for a bean exported by rebind, a proxy of its exposed
	 * interfaces.
	 */
	public static Object lookup(String name) throws Exception {
		Object stub = lookup(name, false);
		if (!(stub instanceof RemoteObject)) return stub;
		RemoteObject remote = (RemoteObject) stub;
		Class[] interfaces = remote.exposedInterfaces();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) loader = RMINaming.class.getClassLoader();
		return Proxy.newProxyInstance(loader, interfaces, new RemoteObjectInvocationHandler(name, remote));
	}

	/**
	 * The stub bound under name, as last looked up, or looked up again from the registry when
	 * renew is set.
	 */
	public static Object lookup(String name, boolean renew) throws Exception {
		Object[] parts = parse(name);
		String key = key(parts);
		synchronized (stubs) {
			Object stub = renew ? null : stubs.get(key);
			if (stub == null) {
				stub = registry(parts).lookup((String) parts[2]);
				stubs.put(key, stub);
			}
			return stub;
		}
	}

	/**
	 * Hash of an interface's name and method signatures; client and server compare it before a
	 * call.
	 */
	static long interfaceHash(Class type) {
		Method[] methods = type.getMethods();
		String[] signatures = new String[methods.length];
		for (int i = 0; i < methods.length; i++) {
			signatures[i] = methods[i].toString();
		}
		Arrays.sort(signatures);
		long hash = type.getName().hashCode();
		for (int i = 0; i < signatures.length; i++) {
			hash = 31 * hash + signatures[i].hashCode();
		}
		return hash;
	}

	/** parameter types with primitives sent as their wrapper classes, marked in wasPrimitive */
	static Class[] box(Class[] types, boolean[] wasPrimitive) {
		Class[] result = new Class[types.length];
		for (int i = 0; i < types.length; i++) {
			int p = Arrays.asList(PRIMITIVES).indexOf(types[i]);
			wasPrimitive[i] = p >= 0;
			result[i] = p >= 0 ? WRAPPERS[p] : types[i];
		}
		return result;
	}

	static Class[] unbox(Class[] types, boolean[] wasPrimitive) {
		Class[] result = new Class[types.length];
		for (int i = 0; i < types.length; i++) {
			int p = wasPrimitive != null && wasPrimitive[i] ? Arrays.asList(WRAPPERS).indexOf(types[i]) : -1;
			result[i] = p >= 0 ? PRIMITIVES[p] : types[i];
		}
		return result;
	}
}
