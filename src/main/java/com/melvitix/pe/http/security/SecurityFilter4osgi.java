/*
 * A servlet filter that screens each request in three stages before passing it down the chain. It
 * first checks the full request URL against one regex, then selected headers against per-header
 * regexes, then every parameter value against a reject regex. Settings come from init parameters
 * and are only read afterwards. On a failed check it stores a message, a type and the offending
 * item as request attributes, logs through printMessage, and, unless that stage's ignore flag is
 * set, forwards to errorView and stops. When ignore flags let the request continue, a later
 * failure overwrites the attributes of an earlier one.
 */
package com.melvitix.pe.http.security;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter4osgi implements Filter {

	private String errorView = "/invalidRequest.do";
	private boolean urlCheck = true;

	private String urlRegex = "(http|https)://([\\w\\.]+)(:[0-9]{1,5})?([\\w/\\-\\.]*)(\\?.*)?";
	private boolean urlExceptionIgnore = false;

	private boolean headersCheck = true;
	/**
	 * Maps header name to the regex its value must fully match; empty unless HeadersRegex is
	 * configured, so the header stage checks nothing by default.
	 */
	private Map headersRegex = new HashMap();
	private boolean headersExceptionIgnore = false;

	private boolean paramCheck = true;
	/**
	 * The (?s) flag lets '.' cross line breaks, so a quote after a newline is still found.
	 */
	private String paramInvalidRegex = "(?s).*('|\"|<|>).*";
	private boolean paramExceptionIgnore = false;
	private Set paramsSkip = new HashSet();

	private int logLevel = 1;

	private static String EXCEPTIONMESSAGE = "SecurityFilterExceptionMessage";
	private static String EXCEPTIONTYPE = "SecurityFilterExceptionType";
	private static String EXCEPTIONPARAM = "SecurityFilterExceptionParam";
	private static String EXCEPTIONTYPE_URL = "url";
	private static String EXCEPTIONTYPE_HEADER = "header";
	private static String EXCEPTIONTYPE_PARAM = "param";

	public SecurityFilter4osgi() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		String tmp = filterConfig.getInitParameter("ErrorView");
		if (tmp != null && tmp.length() != 0) {
			errorView = tmp;
		}
		// url
		tmp = filterConfig.getInitParameter("UrlCheck");
		if (tmp != null && tmp.length() != 0) {
			urlCheck = Boolean.parseBoolean(tmp.trim());
		}
		tmp = filterConfig.getInitParameter("UrlRegex");
		if (tmp != null && tmp.length() != 0) {
			urlRegex = tmp.trim();
		}
		tmp = filterConfig.getInitParameter("UrlExceptionIgnore");
		if (tmp != null && tmp.length() != 0) {
			urlExceptionIgnore = Boolean.parseBoolean(tmp.trim());
		}
		// headers
		tmp = filterConfig.getInitParameter("HeadersCheck");
		if (tmp != null && tmp.length() != 0) {
			headersCheck = Boolean.parseBoolean(tmp.trim());
		}
		tmp = filterConfig.getInitParameter("HeadersRegex");
		if (tmp != null && tmp.length() != 0) {
			// Expected form is "name=regex@@@name2=regex2"; splitting at the first '=' lets a
			// regex contain '='. An entry with no '=' makes substring(0, -1) throw and init fail,
			// and a repeated name keeps its last regex.
			String[] regixs = tmp.split("@@@");
			for (int i = 0; i < regixs.length; i++) {
				int index = regixs[i].indexOf("=");
				headersRegex.put(regixs[i].substring(0, index).trim(), regixs[i].substring(index + 1).trim());
			}
		}
		tmp = filterConfig.getInitParameter("HeadersExceptionIgnore");
		if (tmp != null && tmp.length() != 0) {
			headersExceptionIgnore = Boolean.parseBoolean(tmp.trim());
		}
		// param
		tmp = filterConfig.getInitParameter("ParamCheck");
		if (tmp != null && tmp.length() != 0) {
			paramCheck = Boolean.parseBoolean(tmp.trim());
		}
		tmp = filterConfig.getInitParameter("ParamInvalidRegex");
		if (tmp != null && tmp.length() != 0) {
			paramInvalidRegex = tmp.trim();
		}
		tmp = filterConfig.getInitParameter("ParamExceptionIgnore");
		if (tmp != null && tmp.length() != 0) {
			paramExceptionIgnore = Boolean.parseBoolean(tmp.trim());
		}
		tmp = filterConfig.getInitParameter("ParamsSkip");
		if (tmp != null && tmp.length() != 0) {
			paramsSkip.addAll(SecUtil.string2set(tmp));
		}
		// log
		tmp = filterConfig.getInitParameter("LogLevel");
		if (tmp != null && tmp.length() != 0) {
			// Not trimmed, so a value with spaces or non-digits throws NumberFormatException. 0
			// turns logging off, 1 logs one line, and any other value also appends the request
			// dump.
			logLevel = Integer.parseInt(tmp);
		}

	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// url
		String requestURL = request.getRequestURL().toString();
		if (urlCheck) {
			// String.matches requires the whole URL to match and compiles the regex on every
			// request.
			if (!requestURL.matches(urlRegex)) {
				request.setAttribute(EXCEPTIONMESSAGE, "请求URL安全风险 ");
				request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_URL);
				request.setAttribute(EXCEPTIONPARAM, requestURL);
				printMessage("请求URL安全风险", request);
				if (!urlExceptionIgnore) {
					forwordErrorView(request, servletResponse);
					return;
				}
			}
		}

		// headers
		if (headersCheck) {
			Iterator iter = headersRegex.keySet().iterator();
			while (iter.hasNext()) {
				String headerName = (String) iter.next();
				String regex = (String) headersRegex.get(headerName);
				String headerValue = request.getHeader(headerName);
				// A missing header is tested as the text "null", so a regex must accept "null" for
				// the header to be optional; with regex "[0-9]+" an absent header is rejected.
				headerValue = headerValue == null ? "null" : headerValue;
				if (!headerValue.matches(regex)) {
					request.setAttribute(EXCEPTIONMESSAGE, "请求头信息安全风险");
					request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_HEADER);
					request.setAttribute(EXCEPTIONPARAM, headerName);
					printMessage(new StringBuffer("请求头信息安全风险  headername [").append(headerName).append("] headervalue [")
							.append(headerValue).append("]").toString(), request);
					if (!headersExceptionIgnore) {
						forwordErrorView(request, servletResponse);
						return;
					}
				}
			}
		}

		// param
		if (paramCheck) {
			// The first non-skipped name with a rejected value decides the forward; name order
			// comes from the container.
			Enumeration params = request.getParameterNames();
			while (params.hasMoreElements()) {
				String name = (String) params.nextElement();

				if (paramsSkip.contains(name))
					continue;
				// A value is rejected when the whole value matches. The default flags any value
				// holding a quote, double quote, '<' or '>'.
				String value = invalidParamValue(request, name);
				if (value != null) {
					request.setAttribute(EXCEPTIONMESSAGE, "请求参数安全风险");
					request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_PARAM);
					request.setAttribute(EXCEPTIONPARAM, name);
					printMessage(new StringBuffer("请求参数安全风险  name[").append(name).append("] value[").append(value).append("]")
							.toString(), request);
					if (!paramExceptionIgnore) {
						forwordErrorView(request, servletResponse);
						return;
					}
				}
			}
		}

		// Reached only when every enabled stage passed or each failure was ignored.
		chain.doFilter(request, servletResponse);

	}

	public void forwordErrorView(ServletRequest request, ServletResponse servletResponse) throws IOException,
			ServletException {
		// The forward keeps the request attributes set above, so the error view can read the
		// message, type and item.
		RequestDispatcher requestDispatcher = request.getRequestDispatcher(errorView);
		requestDispatcher.forward(request, servletResponse);
	}

	/** The first value of the parameter that matches paramInvalidRegex, or null. */
	private String invalidParamValue(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		// The null check covers a name that has no values; each value is tested with a full match.
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] != null && values[i].matches(paramInvalidRegex))
				return values[i];
		}
		return null;
	}

	public void destroy() {
	}

	public void printMessage(String message, HttpServletRequest request) {

		// Level 0 returns before any string is built.
		if (logLevel == 0) {
			return;
		}

		String requestURL = request.getRequestURL().toString();

		StringBuffer sb = new StringBuffer();
		sb.append(SecUtil.currentTimeString()).append("[").append(Thread.currentThread().getName()).append("][Error]")
				.append(" security filter secure check error: ").append(message).append(" request URL[").append(
						requestURL).append("]");

		// Level 1 prints only the summary line to standard error.
		if (logLevel == 1) {
			System.err.println(sb.toString());
		} else {
			sb.append(SecUtil.request2String(request));
			System.err.println(sb.toString());
		}
	}
}
