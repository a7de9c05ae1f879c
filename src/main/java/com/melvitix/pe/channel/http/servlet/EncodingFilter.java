/*
 * Servlet filter that sets the request character encoding before the rest of the chain runs. A
 * PE-ENCODING header wins when present. Without it, the charset comes from the locale resolved by
 * a session-based Spring locale resolver and mapped through Locale2Charset.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.core.Locale2Charset;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * 
 * <p>
 * 编码过滤器。
 * </p>
 * 
 */
public class EncodingFilter implements Filter {

	private SessionLocaleResolver localeResolver;

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * The resolver is created here rather than injected, so it runs with SessionLocaleResolver's
	 * defaults.
	 */
	public EncodingFilter() {
		this.localeResolver = new SessionLocaleResolver();
	}

	public void init(FilterConfig arg0) throws ServletException {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		String encoding = ((HttpServletRequest) request)
				.getHeader("PE-ENCODING");

		if (encoding == null) {
			Locale locale = this.localeResolver
					.resolveLocale((HttpServletRequest) request);

			encoding = Locale2Charset.getCharset(locale);

			if (log.isDebugEnabled()) {
				log.debug("no pe-encoding:" + locale + " " + encoding);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("set encoding:" + encoding);
		}

		// This must come before the chain, so later parameter reads decode with this charset; the
		// servlet API ignores it once the body has been read.
		request.setCharacterEncoding(encoding);

		chain.doFilter(request, response);
	}

	public void destroy() {

	}
}
