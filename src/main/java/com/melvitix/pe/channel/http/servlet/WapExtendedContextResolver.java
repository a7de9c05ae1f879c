package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.CSSResourcePool;
import com.melvitix.pe.channel.http.HttpWapClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.core.ClientInfo;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An ExtendedContextResolver that gives a WAP client (as its ClientTypeResolver tells) an
 * HttpWapClientInfo with the configured WCSS, and puts the CSS pool into the request under
 * CSSResourcePool.CSSResourcePoolName, where WCSSTag reads both. Other clients get no ClientInfo
 * of their own, as with DefaultExtendedContextResolver.
 */
public class WapExtendedContextResolver extends DefaultExtendedContextResolver {

	private ClientTypeResolver clientTypeResolver = new SimpleClientTypeResolver();

	private WCSS wcss;

	private CSSResourcePool cssResourcePool;

	protected ClientInfo getClientInfo(HttpServletRequest request,
			HttpServletResponse response, Locale locale) {
		if (!ClientTypeResolver.WAP.equals(clientTypeResolver.getClientType(request))) {
			return null;
		}
		HttpWapClientInfo clientInfo = new HttpWapClientInfo(request, response);
		clientInfo.setWCSS(wcss);
		request.setAttribute(CSSResourcePool.CSSResourcePoolName, cssResourcePool);
		return clientInfo;
	}

	public void setClientTypeResolver(ClientTypeResolver clientTypeResolver) {
		this.clientTypeResolver = clientTypeResolver;
	}

	public void setWcss(WCSS wcss) {
		this.wcss = wcss;
	}

	public void setCssResourcePool(CSSResourcePool cssResourcePool) {
		this.cssResourcePool = cssResourcePool;
	}
}
