/*
 * Holds the default names for parameters, results and the transaction code. It also holds the
 * property name that chooses how service proxies are built, with its three accepted values.
 */
package com.melvitix.pe.adapter;

/**
 * 常量集
 */
public abstract class Constants {

	/**
	 * The private constructor and abstract class stop instantiation.
	 */
	private Constants() {
	}

	/**默认的交易出参名称*/
	public static final String DEFAULT_RESULT = "_Result";
	/**默认的交易入参名称*/
	public static final String DEFAULT_ARG = "_Arg";
	/**默认的功能号*/
	public static final String DEFAULT_TRSCODE = "_TrsCode";

	/**
	 * PE服务代理实现方式的属性名
	 */
	public static final String PROPERTY_PROXY = "com.melvitix.pe.service.proxy";

	/**
	 * 字节码生成技术实现RPC服务
	 */
	public static final String PROXY_JAVASSIST = "javassist";
	/**
	 * JDK内置动态代理技术实现RPC服务
	 */
	public static final String PROXY_JDK = "jdk";
	/**
	 * CGLIB动态代理技术实现RPC服务
	 */
	public static final String PROXY_CGLIB = "cglib";
}
