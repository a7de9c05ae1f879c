/*
 * Builds the proxy with java.lang.reflect.Proxy, so the type must be an interface. Every call,
 * including equals, hashCode and toString, goes to MethodInvocation.invoke.
 */
package com.melvitix.pe.adapter.proxy.impl;

import com.melvitix.pe.adapter.MethodDef;
import com.melvitix.pe.adapter.RpcHandler;
import com.melvitix.pe.adapter.proxy.ProxyProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 *
 *         通过jdk动态代理技术实现
 *         
 * 
 */
public class JdkProxyProvider<T> implements ProxyProvider<T> {
	@SuppressWarnings("unchecked")
	@Override
	public T createProxy(Class<T> interfaceClass, RpcHandler rpcHandler,
			Map<Method, MethodDef> trsCodeMapping) throws Exception {
		// The interface must be visible from JdkProxyProvider's class loader, otherwise
		// newProxyInstance throws IllegalArgumentException.
		T obj = (T) Proxy.newProxyInstance(JdkProxyProvider.class
				.getClassLoader(), new Class[] { interfaceClass },
				new MethodInvocation(interfaceClass, rpcHandler, trsCodeMapping));
		return obj;
	}
}
