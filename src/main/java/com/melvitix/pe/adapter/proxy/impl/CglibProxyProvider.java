/*
 * Builds the proxy as a cglib-generated class that implements the interface, with a single
 * MethodInvocation callback. That callback sends mapped methods to the RpcHandler and hands Object
 * and unmapped methods to invokeSuper.
 */
package com.melvitix.pe.adapter.proxy.impl;

import com.melvitix.pe.adapter.MethodDef;
import com.melvitix.pe.adapter.RpcHandler;
import com.melvitix.pe.adapter.proxy.ProxyProvider;

import java.lang.reflect.Method;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;

/**
 *
 *         通过cglib动态字节码技术实现
 *         
 * 
 */
public class CglibProxyProvider<T> implements ProxyProvider<T> {

    @Override
    public T createProxy(Class<T> interfaceClass, RpcHandler rpcHandler, Map<Method, MethodDef> trsCodeMapping)
        throws Exception {
        Enhancer enhancer = new Enhancer();
        enhancer.setInterfaces(new Class[] { interfaceClass });
        enhancer.setCallback(new MethodInvocation(interfaceClass, rpcHandler, trsCodeMapping));
        return (T) enhancer.create();
    }
}
