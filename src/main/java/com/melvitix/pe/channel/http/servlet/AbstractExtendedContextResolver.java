/*
 * Builds the per-request Context for an HTTP request. The identity resolver yields the transaction
 * id and may fill a side map. The Accept header picks the sub-channel, and the first request
 * resolver that accepts the request supplies the data. Subclasses supply the client info and the
 * reserved session attributes. The context's client info is then stored on the request as
 * "_CSIIClientInfo", where a client type resolver can read it.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 扩展容器解析器抽象类.
 */
public abstract class AbstractExtendedContextResolver extends
		DefaultContextResolver implements ExtendedContextResolver {

	public void setRequestResolvers(RequestResolver[] requestResolvers) {
		this.requestResolvers = requestResolvers;
	}

	/**
	 * Tried in array order, and only the first whose accept returns true resolves the request;
	 * null or empty leaves data null.
	 */
	private RequestResolver[] requestResolvers;

	private String xmlAcceptType = "text/b2exml";

	public Context resolveContext(HttpServletRequest request,
			HttpServletResponse response, Locale locale,
			IdentityResolver idResolver, Set streamMIMETypes)
			throws PeException {
		Map map = new HashMap();
		// The resolver may put entries into map; a non-empty map is later set on the context and
		// triggers restoreFromQueue.
		String transactionId = idResolver.getIdentity(request, map);
		String subChannelId = "WEB";

		String headAccept;
		if ((headAccept = request.getHeader("accept")) != null) {
			if (headAccept.indexOf(xmlAcceptType) >= 0) {
				subChannelId = "STREAM";
			}
		}
		Map<String, Object> data = null;
		if (requestResolvers != null && requestResolvers.length > 0) {
			for (RequestResolver r : requestResolvers) {
				if (r.accept(request)) {
					data = r.resolve(request, response, locale, transactionId);
					break;
				}
			}
		}
		// With resolver data the context is built from that map; otherwise the constructor taking
		// streamMIMETypes is used.
		LocalServletContext context = data != null ? new LocalServletContext(
				transactionId, data, request, response, locale, trsFlowManager)
				: new LocalServletContext(transactionId, request, locale,
						streamMIMETypes, response, trsFlowManager);
		context.setSubChannelId(subChannelId);
		context.setReservedSessionAttributes(resolveReservedSessionAttributesList(
				request, response));
		ClientInfo clientInfo = getClientInfo(request, response, locale);
		// A null from getClientInfo keeps the context's own client info, which is still copied to
		// the request below.
		if (clientInfo != null)
			context.setClientInfo(clientInfo);
		request.setAttribute("_CSIIClientInfo", context
				.getClientInfo());
		if (map.size() > 0) {
			context.setDataMap(map);
			// the page history's back button names its queue in _trsmapping (ExtendedTrsIdResolver)
			context.restoreFromQueue();
		}
		return context;
	}

	/**
	 * 获取并处理ClientInfo.
	 * 
	 * @param request
	 * @param response
	 * @param locale
	 * @return ClientInfo 返回null时，不设置Context的ClientInfo。
	 */
	protected abstract ClientInfo getClientInfo(HttpServletRequest request,
			HttpServletResponse response, Locale locale);

	/**
	 * 获取保留的Session属性并处理。
	 * 
	 * @param request
	 * @param response
	 * @return List String类型数据。
	 */	
	protected abstract List resolveReservedSessionAttributesList(
			HttpServletRequest request, HttpServletResponse response);

	/**
	 * XML应答类型.
	 * @param xmlAcceptType
	 */
	public void setXmlAcceptType(String xmlAcceptType) {
		this.xmlAcceptType = xmlAcceptType;
	}
}
