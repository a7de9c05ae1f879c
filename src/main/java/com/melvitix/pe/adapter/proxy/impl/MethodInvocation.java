/*
 * Call handler shared by the jdk and cglib providers. Both entry points divert Object methods and
 * then reach invokeInner. invokeInner builds the argument map with ProxyUtils, calls
 * rpcHandler.handle with the method's trsCode, the interface and the method name, and converts the
 * returned map to the declared return type. The three fields are set in the constructor and only
 * read afterwards.
 */
package com.melvitix.pe.adapter.proxy.impl;

import com.melvitix.pe.adapter.MethodDef;
import com.melvitix.pe.adapter.MethodUtils;
import com.melvitix.pe.adapter.RpcHandler;
import com.melvitix.pe.common.util.BeanMapUtils;
import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;
import com.melvitix.pe.common.util.beanmap.valuetransformer.ValueTransformer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class MethodInvocation implements InvocationHandler, MethodInterceptor {

	private Class<?> interfaceClass;

	private Map<Method, MethodDef> trsCodeMapping;

	private RpcHandler rpcHandler;

	public MethodInvocation(Class<?> interfaceClass, RpcHandler rpcHandler,
			Map<Method, MethodDef> trsCodeMapping) {
		this.interfaceClass = interfaceClass;
		this.trsCodeMapping = trsCodeMapping;
		this.rpcHandler = rpcHandler;
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		// Object methods, and methods without a MethodDef, run the superclass implementation; only
		// mapped methods reach the handler.
		if (method.getDeclaringClass() == Object.class) {
			return proxy.invokeSuper(obj, args);
		} else {
			MethodDef def = trsCodeMapping.get(method);
			if (def == null) {
				return proxy.invokeSuper(obj, args);
			}
			return invokeInner(method, args);
		}
	}

	@Override
	public Object invoke(Object target, Method method, Object[] args)
			throws Throwable {
		// equals compares the proxy identity with the argument. hashCode uses the interface's
		// hash, so every proxy of one interface shares a hash code, which stays consistent with
		// that equals.
		if (MethodUtils.isEqualsMethod(method)) {
			return (target == args[0]);
		} else if (MethodUtils.isHashCodeMethod(method)) {
			return interfaceClass.hashCode();
		} else if (MethodUtils.isToStringMethod(method)) {
			return "proxy class for " + interfaceClass.getName();
		} else {
			return invokeInner(method, args);
		}
	}

	protected Object invokeInner(Method method, Object[] args)
			throws Throwable {
		// def must be present, because its parameter types and aliases drive the argument map and
		// its return alias picks the result value. invoke reaches here without checking, so an
		// unmapped method throws NullPointerException at this line.
		MethodDef def = trsCodeMapping.get(method);
		Map data = ProxyUtils.paramsToMap(def.getParamTypes(), def
				.getParamAliases(), args);
		Map<?, ?> result = rpcHandler.handle(data, getTrsCode(trsCodeMapping,
				method), interfaceClass, method.getName());
		Class<?> type = method.getReturnType();
		// void returns null without reading result. Transformer types take the single value under
		// the return alias, and other types are rebuilt as a bean from the whole map.
		if (type == void.class || type == Void.class) {
			return null;
		} else {
			ValueTransformer<?> tf = TransformerRegistry
					.getValueTransformer(type);
			if (tf != null) {
				return ((ValueTransformer) tf).convert(result.get(def.getReturnAlias()));
			} else {
				return BeanMapUtils.map2Bean(result, method
						.getReturnType());
			}
		}
	}

	private String getTrsCode(Map<Method, MethodDef> map, Method method) {
		if (map != null) {
			MethodDef def = map.get(method);
			if (def != null) {
				return def.getTrsCode();
			}
		}
		return null;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}
}
