/*
 * Picks one ProxyProvider for the whole process from the system property
 * com.melvitix.pe.service.proxy. The values jdk, javassist and cglib select the built-in
 * providers, and javassist is used when the property is unset. Any other value is loaded as a
 * class name and instantiated through its no-argument constructor.
 */
package com.melvitix.pe.adapter.proxy;

import com.melvitix.pe.adapter.proxy.impl.CglibProxyProvider;
import com.melvitix.pe.adapter.proxy.impl.JavassistProxyProvider;
import com.melvitix.pe.adapter.proxy.impl.JdkProxyProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *         <p>
 *         默认提供3种方式：jdk动态代理，javassist动态字节码，cglib动态字节码 若想使用自定义的实现，需要将系统属性
 *         com.melvitix.pe.service.proxy设置为实现类的全名,实现类需要有无参构造函数
 * 
 */
public class ProxyProviderFactory {

	private static final Log logger = LogFactory
			.getLog(ProxyProviderFactory.class);

	/**
	 * Built in the static initializer, so the property is read only once and later changes are
	 * ignored. A failure here reaches callers as ExceptionInInitializerError wrapping the
	 * IllegalArgumentException.
	 */
	private static final ProxyProvider<?> INSTANCE = newInstance();

	private ProxyProviderFactory() {

	}

	public static ProxyProvider getInstance() {
		return INSTANCE;
	}

	private static ProxyProvider newInstance() {
		String providerType = System
				.getProperty("com.melvitix.pe.service.proxy", "javassist");
		if (logger.isInfoEnabled()) {
			logger.info("com.melvitix.pe.service.proxy = " + providerType);
		}
		ProxyProvider proxy = null;
		if ("jdk".equals(providerType)) {
			proxy = new JdkProxyProvider();
		} else if ("javassist".equals(providerType)) {
			proxy = new JavassistProxyProvider();
		} else if ("cglib".equals(providerType)) {
			proxy = new CglibProxyProvider();
		} else {
			try {
				proxy = (ProxyProvider) Class.forName(providerType)
						.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		return proxy;
	}
}
