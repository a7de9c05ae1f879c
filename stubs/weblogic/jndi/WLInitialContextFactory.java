/*
 * Stand-in for WebLogic's JNDI, weblogic.jndi.WLInitialContextFactory: no WebLogic server can be
 * had here, so this is a naming service inside the JVM whose names the configuration binds
 * (setBindings). Like a WebLogic server JVM, it becomes the JVM's default initial context
 * factory, so new InitialContext() finds these names too. The provider URL names no server here.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

	private static final Map bindings = new HashMap();

	/** name -> object */
	public void setBindings(Map names) {
		synchronized (bindings) {
			bindings.putAll(names);
		}
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
		}
	}

	public Context getInitialContext(final Hashtable environment) throws NamingException {
		return (Context) Proxy.newProxyInstance(WLInitialContextFactory.class.getClassLoader(),
				new Class[] { Context.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if ("lookup".equals(name)) {
							Object found;
							synchronized (bindings) {
								found = bindings.get(String.valueOf(args[0]));
							}
							if (found == null) throw new NameNotFoundException(String.valueOf(args[0]));
							return found;
						}
						if ("close".equals(name)) return null;
						if ("getEnvironment".equals(name)) return environment;
						if ("toString".equals(name)) return "WLInitialContext" + bindings.keySet();
						if ("hashCode".equals(name)) return new Integer(System.identityHashCode(proxy));
						if ("equals".equals(name)) return Boolean.valueOf(proxy == args[0]);
						throw new OperationNotSupportedException(name);
					}
				});
	}
}
