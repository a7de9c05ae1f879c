/*
 * Servlet filter that screens each request in a fixed order: URL pattern, configured header
 * patterns, forbidden parameter names, parameter values containing invalid characters, and inner
 * data values compared with the session. A failing check stores three request attributes (message,
 * type and offending name or value), logs through printMessage, and forwards to errorView. URL,
 * header and parameter failures can be set to be ignored; forbidden-parameter and inner-data
 * failures always forward. The request is wrapped so that every later getRequestDispatcher call is
 * checked against viewRegex. init overrides the field defaults from filter init parameters.
 */
package com.melvitix.pe.http.security;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityFilter implements Filter {

	public SecurityFilter() {

		// The logger class is resolved once and cached; the constructor also fills the defaults
		// that init only adds to.
		log = LogFactory.getLog(loggerClass != null ? loggerClass : (loggerClass = classForName("com.melvitix.pe.http.security.SecurityFilter")));
		
		innerDatas.add("_dataMap");
		innerDatas.add("_savedMap");

		forbiddenParameters.add("_dynamicViewReferer");
		forbiddenParameters.add("_HostTransactionCode");
	}

	public void init(FilterConfig filterConfig) throws ServletException {

		String tmp = filterConfig.getInitParameter("ErrorView");
		// Each setting overrides its default only when its init parameter is present and
		// non-empty. For boolean settings, Boolean.parseBoolean yields true only for "true",
		// ignoring case.
		if (tmp != null && tmp.length() != 0) {
			errorView = tmp;
		}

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

		tmp = filterConfig.getInitParameter("HeadersCheck");
		if (tmp != null && tmp.length() != 0) {
			headersCheck = Boolean.parseBoolean(tmp.trim());
		}

		tmp = filterConfig.getInitParameter("HeadersRegex");
		if (tmp != null && tmp.length() != 0) {
			// Entries are separated by "@@@" and split at the first "=", so a regex may itself
			// contain "=". Example: "Referer=https?://.*@@@X-Id=\\d+" gives two entries. An entry
			// without "=" makes substring(0, -1) throw during init.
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
		
		tmp = filterConfig.getInitParameter("ViewCheck");
		if (tmp != null && tmp.length() != 0) {
			viewCheck = Boolean.parseBoolean(tmp.trim());
		}

		tmp = filterConfig.getInitParameter("ViewRegex");
		if (tmp != null && tmp.length() != 0) {
			viewRegex = tmp.trim();
		}

		tmp = filterConfig.getInitParameter("ViewExceptionIgnore");
		if (tmp != null && tmp.length() != 0) {
			viewExceptionIgnore = Boolean.parseBoolean(tmp.trim());
		}

		tmp = filterConfig.getInitParameter("ForbiddenParameters");
		if (tmp != null && tmp.length() != 0) {
			// Comma-separated names, each trimmed, are added to the two default forbidden names.
			String[] params = tmp.split(",");
			for (int i = 0; i < params.length; i++) {
				forbiddenParameters.add(params[i].trim());
			}
		}

		tmp = filterConfig.getInitParameter("LogLevel");
		if (tmp != null && tmp.length() != 0) {
			// The value is not trimmed, so surrounding spaces cause NumberFormatException and init
			// fails.
			logLevel = Integer.parseInt(tmp);
		}
		tmp = filterConfig.getInitParameter("InnerDatasCheck");
		if (tmp != null && tmp.length() != 0) {
			innerDatasCheck = Boolean.parseBoolean(tmp.trim());
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {

		// All checks below use this wrapper, and the same wrapper is passed down the chain, so
		// downstream forwards and includes also go through the view check.
		SecurityWrapperRequest request = new SecurityWrapperRequest(this, new SecurityWrapperRequest(this, (HttpServletRequest) servletRequest));
		
		// Parse the request URL.
		String requestURL = request.getRequestURL().toString();

		// 请求URL安全性检查
		if (urlCheck && !requestURL.matches(urlRegex)) {
			request.setAttribute(EXCEPTIONMESSAGE, "请求URL安全风险");
			request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_URL);
			request.setAttribute(EXCEPTIONPARAM, requestURL);
			printMessage("请求URL安全风险", request);
			if (!urlExceptionIgnore) {
				forwordErrorView(request, servletResponse);
				return;
			}
		}

		// 请求头安全性检查
		if (headersCheck) {
			Iterator iter = headersRegex.keySet().iterator();
			while (iter.hasNext()) {
				String headerName = (String) iter.next();
				String regex = (String) headersRegex.get(headerName);
				String headerValue = request.getHeader(headerName);
				// A missing header is compared as the literal text "null", so a configured regex
				// must accept "null" for requests that lack that header.
				headerValue = (headerValue == null ? "null" : headerValue);
				if (!headerValue.matches(regex)) {
					request.setAttribute(EXCEPTIONMESSAGE, "请求头信息安全风险");
					request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_HEADER);
					request.setAttribute(EXCEPTIONPARAM, headerName);
					printMessage("请求头信息安全风险  headername [" + headerName + "] headervalue [" + headerValue + "]", request);
					if (!headersExceptionIgnore) {
						forwordErrorView(request, servletResponse);
						return;
					}
				}
			}
		}
		
		// 请求禁止参数安全性检查
		Enumeration params = request.getParameterNames();
		// Each parameter name is first checked against forbiddenParameters; no ignore flag applies
		// to that check.
		while (params.hasMoreElements()) {
			String name = (String) params.nextElement();
			String value = request.getParameter(name);
			if (forbiddenParameters.contains(name)) {
				request.setAttribute(EXCEPTIONMESSAGE, "请求禁止参数安全风险");
				request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_FORBIDDEN);
				request.setAttribute(EXCEPTIONPARAM, name);
				printMessage("请求禁止参数安全风险  name[" + name + "] value[" + value + "]", request);
				forwordErrorView(request, servletResponse);
				return;
			}
			
			// 请求参数合法性检测
			String[] values = request.getParameterValues(name);
			for (int i = 0; values != null && i < values.length; i++) {
				String paramValue = values[i];
				// The pattern is compiled again for each value. DOTALL lets ".*" span line breaks,
				// so a quote on any line is caught. Example: "a'b" matches and is flagged, while
				// "abc" passes. Names in paramsSkip are exempt.
				if(paramCheck && !paramsSkip.contains(name) && paramValue!=null && Pattern.compile(paramInvalidRegex, Pattern.DOTALL).matcher(paramValue).matches()){
					request.setAttribute(EXCEPTIONMESSAGE, "请求参数安全风险");
					request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_PARAM);
					request.setAttribute(EXCEPTIONPARAM, name);
					printMessage("请求参数安全风险  name[" + name + "] value[" + paramValue + "]",request);
					// When ignored, the loop goes on with the remaining values and parameters, so
					// several failures can be logged for one request.
					if(!paramExceptionIgnore){
						forwordErrorView(request,servletResponse);
						return;
					}
				}
			}
		}
		
		if(innerDatasCheck){
			// getSession(false) never creates a session. Without one, sessionValue stays null and
			// any non-empty inner data value fails.
			HttpSession session = request.getSession(false);
			Iterator iter = innerDatas.iterator();
			while (iter.hasNext()) {
				String name = (String)iter.next();
				String[] values = request.getParameterValues(name);
				
				// Absent and empty values skip the comparison; every value of a repeated name is compared.
				for (int i = 0; values != null && i < values.length; i++) {
					String value = values[i];
					if(value!=null && !value.equals("")){
						String sessionValue = null;
						if(session != null){
							sessionValue = (String)session.getAttribute(name+"InSession");
						}
						if(!value.equals(sessionValue)){
							request.setAttribute(EXCEPTIONMESSAGE, "内部变量安全风险");
							request.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_INNERDATA);
							request.setAttribute(EXCEPTIONPARAM, name);
							printMessage("内部变量请求参数安全风险  name[" + name + "] value[" + value +"] session value["+sessionValue+ "]",request);
							// Inner data mismatches always forward; there is no ignore flag for
							// them.
							forwordErrorView(request,servletResponse);
							return ;
						}
					}
				}
			}
		}

		// Reached only when every check passed or its failure was set to be ignored.
		chain.doFilter(request, servletResponse);
	}

	public void forwordErrorView(ServletRequest request, ServletResponse servletResponse) throws IOException, ServletException {
		// The dispatcher comes from the wrapper, so errorView itself goes through the view check.
		// Whatever the outcome, the target stays errorView, because a mismatch with the ignore
		// flag returns the path and without it returns errorView.
		RequestDispatcher requestDispatcher = request.getRequestDispatcher(errorView);
		requestDispatcher.forward(request, servletResponse);
	}

	public void destroy() {
	}

	private static class SecurityWrapperRequest extends HttpServletRequestWrapper {

		public SecurityWrapperRequest(SecurityFilter filter,HttpServletRequest request) {

			super(request);
			owner = filter;
		}

		// Checks the dispatch target against viewRegex; on mismatch dispatches to errorView unless ignored.
		public RequestDispatcher getRequestDispatcher(String path) {
			// With viewCheck off, dispatching passes straight to the wrapped request.
			if(!owner.viewCheck){
				return super.getRequestDispatcher(path);
			}
			
			if(!path.matches(owner.viewRegex)){
				// The attributes are set on the wrapped request so the error page can read why the
				// dispatch was redirected.
				super.setAttribute(EXCEPTIONMESSAGE, "返回资源安全风险");
				super.setAttribute(EXCEPTIONTYPE, EXCEPTIONTYPE_VIEW);
				super.setAttribute(EXCEPTIONPARAM, path);
				owner.printMessage("返回资源安全风险 ["+path+"]", this);
				// On a mismatch, the ignore flag returns a dispatcher for the original path;
				// otherwise the caller receives a dispatcher for errorView in place of the
				// requested path.
				return owner.viewExceptionIgnore?super.getRequestDispatcher(path):super.getRequestDispatcher(owner.errorView);
			}
			
			return  super.getRequestDispatcher(path);
		}

		final SecurityFilter owner;
	}

	// 请求URL相关属性检查
	private String		errorView = "/invalidRequest.jsp";
	private boolean 	urlCheck = true;
	/**
	 * The host part allows only word characters and dots, an optional port of 1 to 5 digits, and a
	 * path of word characters, "/", "-" and ".".
	 */
	private String 	urlRegex = "(http|https)://([\\w\\.]+)(:[0-9]{1,5})?([\\w/\\-\\.]*)(\\?.*)?";
	private boolean     urlExceptionIgnore = false;
	
	// 请求头设置检查
	private boolean         headersCheck = true;
	private Map             headersRegex = new HashMap();
	private boolean     	headersExceptionIgnore = false;
	
	// 请求参数合法性检测
	private boolean paramCheck = true;
	/**
	 * A value is flagged if it contains any single quote, double quote, "<" or ">" anywhere.
	 */
	private String  paramInvalidRegex = ".*('|\"|<|>).*";  // invalid character
    private boolean paramExceptionIgnore = false;
    private Set paramsSkip = new HashSet();
  
    
  
	
	/**
	 * Filled only by the constructor; no init parameter changes it.
	 */
	private Set innerDatas = new HashSet();
	private boolean innerDatasCheck = true;
  
	
  
	// 返回资源控制(视图控制,视图相关)
	private boolean     viewCheck = true;
	/**
	 * Example: "/pages/home.jsp" matches the first alternative and "/account/list.do" the second.
	 * "/a.php" matches neither, since the second alternative allows no dot except ".do".
	 */
	private String      viewRegex = "[\\w/\\-]*\\.(jsp|css|js|html)(\\?.*)?|[\\w/]*(\\.do)?";
	private boolean     viewExceptionIgnore = false;
	
	// 禁止参数名单
	private Set         forbiddenParameters = new HashSet();
	
	private int         logLevel = 1;	

    /**
     * The keys under which errorView can read the failure message, type and offending value. The
     * type is one of the EXCEPTIONTYPE_ values below.
     */
    private static String EXCEPTIONMESSAGE="SecurityFilterExceptionMessage";
    private static String EXCEPTIONTYPE="SecurityFilterExceptionType";
    private static String EXCEPTIONPARAM="SecurityFilterExceptionParam";
    
    private static String EXCEPTIONTYPE_URL="url";
    private static String EXCEPTIONTYPE_HEADER="header";
    private static String EXCEPTIONTYPE_PARAM="param";
    private static String EXCEPTIONTYPE_FORBIDDEN="forbidden";
    private static String EXCEPTIONTYPE_VIEW="view";
    private static String EXCEPTIONTYPE_INNERDATA="innerdata";
    
    private Log log;
    
    /**
     * logLevel 0 logs nothing, 1 logs the message and URL, and any other value also appends
     * SecUtil.request2String of the request.
     */
    public void printMessage(String secureMsg,HttpServletRequest request) {
		if(logLevel==0){
			return;
		}
		String requestURL = request.getRequestURL().toString();
		
		StringBuffer sb = new StringBuffer();
		sb.append(" security filter secure check error: ").append(secureMsg).append(" request URL[").append(requestURL).append("]");
		
		if(logLevel==1){
			log.error(sb.toString());
		}else{
			sb.append(SecUtil.request2String(request));
			log.error(sb.toString());
		}
	}
    
	static Class loggerClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError so the logger setup in the
	 * constructor needs no checked exception handling.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	

}
