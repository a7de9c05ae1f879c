/*
 * Contract for building an object that implements a given interface and routes its calls to an
 * RpcHandler.
 */
package com.melvitix.pe.adapter.proxy;

import com.melvitix.pe.adapter.MethodDef;
import com.melvitix.pe.adapter.RpcHandler;

import java.lang.reflect.Method;
import java.util.Map;

public interface ProxyProvider<T> {

	T createProxy(Class<T> soClass, RpcHandler rpcHandler, Map<Method, MethodDef> trsCodeMapping)
			throws Exception;
}
