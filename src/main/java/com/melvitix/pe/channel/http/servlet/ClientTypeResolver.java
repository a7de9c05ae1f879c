/*
 * Resolves a request's client type as a string; XML and WAP name two values.
 */
package com.melvitix.pe.channel.http.servlet;

import javax.servlet.http.HttpServletRequest;

public interface ClientTypeResolver {
	String XML = "xml";
	String WAP = "wap";
	public String getClientType(HttpServletRequest request);
}
