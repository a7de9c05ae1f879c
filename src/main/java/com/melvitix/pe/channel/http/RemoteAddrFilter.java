/*
 * Copies a client address from a configurable request header into a request attribute, then passes
 * the request on. The header name is read once at init from the RemoteAddrHeaderName parameter;
 * without that parameter the filter only passes requests through.
 */
package com.melvitix.pe.channel.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteAddrFilter implements Filter {

	private Log log = LogFactory.getLog(this.getClass());

	private String remoteAddrHeaderName;

	public void init(FilterConfig config) throws ServletException {

		remoteAddrHeaderName = config.getInitParameter("RemoteAddrHeaderName");
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		if (remoteAddrHeaderName != null) {
			// The cast assumes every request reaching this filter is an HTTP request.
			String remoteAddr = ((HttpServletRequest) request)
					.getHeader(remoteAddrHeaderName);
			// If the header is absent, no attribute is set, so later code reading the attribute
			// gets nothing from this filter.
			if (remoteAddr != null) {
				request.setAttribute("com.melvitix.pe.http.remote_addr", remoteAddr);
			}
		}
		chain.doFilter(request, response);
	}
}
