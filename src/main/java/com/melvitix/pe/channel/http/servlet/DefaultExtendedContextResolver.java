/*
 * Completes the abstract extended context resolver by answering both of its hooks, the client info
 * and the reserved session attribute list, with null.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.core.ClientInfo;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 默认ExtendedContextResolver实现。
 */
public class DefaultExtendedContextResolver extends
		AbstractExtendedContextResolver implements ExtendedContextResolver {
	/**
	 * Ignores the request, response and locale.
	 */
	protected ClientInfo getClientInfo(HttpServletRequest request,
			HttpServletResponse response, Locale locale) {
		return null;
	}

	protected List resolveReservedSessionAttributesList(
			HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
}
