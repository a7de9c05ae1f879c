/*
 * Stand-in for WebLogic's EJB container serving a stateless session bean: no WebLogic server can
 * be had here. create(home interface, bean class) gives the bean's EJB home; its create() makes a
 * bean instance (setSessionContext, ejbCreate) and returns the remote interface, whose business
 * methods run the bean's methods of the same signature and whose remove() runs ejbRemove. Bind
 * the home in JNDI (weblogic.jndi.WLInitialContextFactory) under the bean's JNDI name.
 */
package weblogic.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.SessionBean;

public final class SessionBeanHome {

	private SessionBeanHome() {
	}

	public static Object create(final Class homeInterface, final Class beanClass) {
		return Proxy.newProxyInstance(homeInterface.getClassLoader(), new Class[] { homeInterface },
				new InvocationHandler() {
					public Object invoke(Object home, Method method, Object[] args) throws Throwable {
						if ("create".equals(method.getName())) return newBean(home, method.getReturnType(), beanClass);
						return objectMethod(home, method, args);
					}
				});
	}

	static Object objectMethod(Object proxy, Method method, Object[] args) throws RemoteException {
		if ("toString".equals(method.getName())) return proxy.getClass().getInterfaces()[0].getName();
		if ("hashCode".equals(method.getName())) return new Integer(System.identityHashCode(proxy));
		if ("equals".equals(method.getName()) || "isIdentical".equals(method.getName())) return Boolean.valueOf(proxy == args[0]);
		throw new RemoteException(method.getName() + " is not supported here");
	}

	static Object call(Object bean, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	static Object newBean(final Object home, Class remoteInterface, final Class beanClass) throws Throwable {
		final SessionBean bean = (SessionBean) beanClass.newInstance();
		bean.setSessionContext(null);
		call(bean, beanClass.getMethod("ejbCreate", new Class[0]), null);
		return Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[] { remoteInterface },
				new InvocationHandler() {
					public Object invoke(Object remote, Method method, Object[] args) throws Throwable {
						if ("remove".equals(method.getName()) && method.getParameterTypes().length == 0) {
							bean.ejbRemove();
							return null;
						}
						if ("getEJBHome".equals(method.getName())) return home;
						Method business;
						try {
							business = beanClass.getMethod(method.getName(), method.getParameterTypes());
						} catch (NoSuchMethodException e) {
							return objectMethod(remote, method, args);
						}
						return call(bean, business, args);
					}
				});
	}
}
