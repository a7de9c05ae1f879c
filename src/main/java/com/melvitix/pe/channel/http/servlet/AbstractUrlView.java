package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.SaveItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Abstract URL-based {@link CsiiView} implementation.
 * 
 */

public abstract class AbstractUrlView extends WebApplicationObjectSupport
		implements CsiiView {

	protected Log log = LogFactory.getLog(getClass());

	private String prefix = "";

	private String suffix = "";

	private int localeMode = MODE_NONE;

	private static final int MODE_NONE = 0;
	private static final int MODE_PREFIX = -1;
	private static final int MODE_SUFFIX = 1;

	private static final int I18N = 18;

	private boolean clientType = false;

	private boolean autoSave = false;

	public static final String HEADER_PRAGMA = "Pragma";

	public static final String HEADER_EXPIRES = "Expires";

	public static final String HEADER_CACHE_CONTROL = "Cache-Control";

	private boolean useExpiresHeader = true;

	private boolean useCacheControlHeader = true;

	protected int cacheSeconds = -1;

	private boolean lastModified = false;
	
	private boolean forceXHTML = false;
	
	private boolean forceJavaScriptDisabled = false;
	
	private boolean forceUsingJSP20EL = false;
	
	public static final String USING_JSP20_EL = "_CSIIUsingJSPEL";

	public static final String XHTML_FLAG = "_CSIIXHTML";
	
	public static final String JAVASCRIPT_DISABLED_FLAG = "_CSIIJSDisabled";

	private ClientTypeResolver clientTypeResolver = new SimpleClientTypeResolver();

	/**
	 * true，WAP终端时按设备种类(WCSS)选择JSP页面，不存在时使用缺省页面
	 * false，不区分设备种类
	 */
	private boolean usingDeviceClass;
	
	/**
	 * Static, so it is shared by every view instance and never evicted. Each device-class URL is
	 * probed on the classpath or web root only once per JVM. Two first lookups at the same time
	 * may both probe, but they store the same result.
	 */
	private static ConcurrentHashMap cachedURLWithDeviceClass = new ConcurrentHashMap();


	/**
	 * find correct jsp page name in order to client type, device class.
	 * 
	 * @param viewName
	 * @param model
	 * @param locale
	 * @param request
	 * @return
	 */
	protected String prepareForRendering(String viewName, Object model,
			Locale locale, HttpServletRequest request,
			HttpServletResponse response) {
		// The result is prefix + [clientType/] + locale-mapped view name + [_cssId] + suffix. With
		// prefix "/jsp/", type "wap", MODE_SUFFIX, locale zh_CN, view "login" and suffix ".jsp",
		// it becomes "/jsp/wap/login_zh_CN.jsp".
		StringBuilder sb = new StringBuilder();
		sb.append(this.prefix);
		// The message source is read from a request attribute set earlier in the request, so it
		// must be present before rendering.
		MessageSource  messageSource  = (MessageSource) request.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
        exposeLocalizationContext(request, messageSource, locale);
        
		if (forceXHTML) {
			request.setAttribute(XHTML_FLAG, Boolean.TRUE);
		}
		
		if(forceUsingJSP20EL) {
			request.setAttribute(USING_JSP20_EL, Boolean.TRUE);
		}
		
		
		if (clientType) {
			String clientTypeString = getClientType(request);
			if (clientTypeString != null) {

				// Every non-null client type adds a directory. Only "wap" returns from inside this
				// branch; other types fall through to the common locale handling below.
				sb.append(getClientType(request)).append('/');
				if (clientTypeString.equals("wap")) {
					request.setAttribute(XHTML_FLAG, Boolean.TRUE);
					// Set jscript state flag to request attribute.
					if (forceJavaScriptDisabled) {
						request.setAttribute(JAVASCRIPT_DISABLED_FLAG, Boolean.TRUE);
					}										
					if (localeMode == MODE_NONE) {
						sb.append(viewName);
					} else if (localeMode == MODE_PREFIX) {
						sb.append(locale).append('/').append(viewName);
					} else if (localeMode == I18N) {
						sb.append("i18n").append('/').append(viewName);
					} else if (localeMode == MODE_SUFFIX) {
						sb.append(viewName).append('_').append(locale);
					}
					
					// 如果应用了设备类型, 返回最后的jsp页面
					if (this.usingDeviceClass) {
                        
                        
						// The request must carry the Context under "_PEContext" when device
						// classes are enabled.
						Context context = (Context) request.getAttribute("_PEContext");
						ClientInfo clientInfo = context.getClientInfo();
						// A non-WAP ClientInfo skips the device-class lookup and uses the plain
						// URL below.
						if (clientInfo instanceof WAPClientInfo) {
							WAPClientInfo wapClientInfo = (WAPClientInfo) clientInfo;
							WCSS wcss = wapClientInfo.getWCSS();
							String defaultURL = new StringBuffer(sb.toString()).append(this.suffix).toString();
							String urlWithDeviceClass = (
                                new StringBuffer(sb.toString()))
								.append('_')
								.append(wcss.getCSSId())
								.append(this.suffix)
								.toString();
							
		                    // A probe that throws IOException is cached as FALSE, so a missing
		                    // device page costs one lookup and then always resolves to defaultURL.
		                    Boolean exist = (Boolean)cachedURLWithDeviceClass.get(urlWithDeviceClass);
		                    if (exist == null) {                            
		                        ApplicationContext wc = getApplicationContext();
		                        InputStream in = null;                            
		                        try {
		                            in = wc.getResource(urlWithDeviceClass).getInputStream();
		                        } catch(IOException e1) {
		                            log.error("get" + urlWithDeviceClass + " error", e1);
		                        }
                                
		                        if (in != null) {
                                    try {
                                        in.close();
                                    } catch(IOException e) {
                                    }
                                    
		                            exist = Boolean.TRUE;
		                        } else {
		                            exist = Boolean.FALSE;
		                        }
		                        cachedURLWithDeviceClass.put(urlWithDeviceClass, exist);
		                    }
	                        // Auto-unboxing; exist is never null at this point.
	                        if (exist) {
	                            if (log.isDebugEnabled()) log.debug(urlWithDeviceClass);
	                            return urlWithDeviceClass;
	                        } else {
	                            if (log.isDebugEnabled()) log.debug(defaultURL);
	                            return defaultURL;
	                        }														
						}
					}
										
					sb.append(this.suffix);
					return sb.toString();
				}
			}
		} else {
			// Outside client-type mode the flag is always applied. In client-type mode only "wap"
			// clients get it.
			if (forceJavaScriptDisabled) {
				request.setAttribute(JAVASCRIPT_DISABLED_FLAG, Boolean.TRUE);
			}									
		}

		// I18N is handled only in the WAP branch above.
		if (this.localeMode == MODE_NONE) {
			sb.append(viewName);
		} else if (localeMode == MODE_PREFIX) {
			sb.append(locale).append('/').append(viewName);
		} else if (localeMode == MODE_SUFFIX) {
			sb.append(viewName).append('_').append(locale);
		}

		sb.append(this.suffix);
		if (log.isDebugEnabled()) {
			log.debug(sb.toString());
			return sb.toString();
		} else {
			return sb.toString();
		}
	}
    
    
    /**
     * Each value is set under both the plain JSTL key and the ".request" key, so JSTL fmt tags
     * resolve it in request scope.
     */
    protected static void exposeLocalizationContext(HttpServletRequest request, MessageSource messageSource, Locale jstlLocale) {
        ResourceBundle bundle = new MessageSourceResourceBundle(messageSource, jstlLocale);
        LocalizationContext jstlContext = new LocalizationContext(bundle, jstlLocale);

        // Expose JSTL LocalizationContext.
        request.setAttribute("javax.servlet.jsp.jstl.fmt.localizationContext", jstlContext);

        // Expose JSTL locale.
        request.setAttribute("javax.servlet.jsp.jstl.fmt.locale", jstlLocale);
        request.setAttribute("javax.servlet.jsp.jstl.fmt.localizationContext.request", jstlContext);
        request.setAttribute("javax.servlet.jsp.jstl.fmt.locale.request", jstlLocale);
    }
    

	/**
	 * set locale mode in URL.
	 */
	public void setLocaleMode(int mode) {
		// Only the sign matters: 5 gives MODE_SUFFIX and -3 gives MODE_PREFIX. Zero leaves the
		// current mode unchanged rather than resetting it.
		if (mode > MODE_NONE) {
			this.localeMode = MODE_SUFFIX;
		} else if (mode < MODE_NONE) {
			this.localeMode = MODE_PREFIX;
		}
	}

	/**
	 * set prefix in URL.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * set suffix in URL.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * determine client type.
	 */
	public String getClientType(HttpServletRequest request) {
		return this.clientTypeResolver.getClientType(request);
	}

	/**
	 * set whether add client type flag.
	 */
	public void setClientType(boolean clientType) {
		this.clientType = clientType;
	}

	protected void exposeModelAsRequestAttributes(Map model,
			HttpServletRequest request) {
		if (model == null) {
			return;
		}
		// getSession(false) avoids creating a session just to clear these keys.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute("_dataMap");
			session.removeAttribute("_savedMap");
		}
		// When the model already carries "_savedMap", no extraction is done and the model is
		// exposed as given.
		if (autoSave) {
			Object obj = model.get("_savedMap");
			if (obj == null) {
				Pair savedMap = getSavedData(null, model);
				if (savedMap.getSaveData() != null) {
					request.setAttribute("_savedMap", savedMap
							.getSaveData());
					// The model is replaced by the copy with SaveItems unwrapped, so the JSP sees
					// the wrapped objects, not the SaveItem holders.
					model = (Map) savedMap.getFullData();
				}
			}
		}
		// Expose model data as request attributes.
		for (Iterator it = model.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String modelName = (String) entry.getKey();
			Object modelValue = entry.getValue();
			// Null values remove the attribute, so a value left from an earlier forward does not
			// stay visible.
			if (modelValue != null) {
				request.setAttribute(modelName, modelValue);
			} else {
				request.removeAttribute(modelName);
			}
		}
	}

	/**
	 * fullData is the input with every SaveItem replaced by its object. saveData holds only the
	 * SaveItem parts, or null when there are none.
	 */
	class Pair {
		private Object fullData;

		private Object saveData;

		Pair(Object fullData, Object saveData) {
			this.fullData = fullData;
			this.saveData = saveData;
		}

		public Object getFullData() {
			return this.fullData;
		}

		public Object getSaveData() {
			return this.saveData;
		}
	}

	/**
	 * For {a: SaveItem(x), b: 1} this gives full {a: x, b: 1} and save {a: x}. Map entries whose
	 * full value is null are dropped.
	 */
	private Pair getSavedData(String name, Object data) {
		if (data instanceof SaveItem) {
			Object obj = ((SaveItem) data).getObject();
			return new Pair(obj, obj);
		}
		if (data instanceof Map) {
			Map map = new HashMap(((Map) data).size());
			Map saveMap = new HashMap(((Map) data).size());
			for (Iterator it = ((Map) data).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object object = entry.getValue();
				Pair result1 = getSavedData((String) entry.getKey(), object);
				if (result1.getSaveData() != null) {
					saveMap.put((String) entry.getKey(), result1.getSaveData());
				}
				if (result1.getFullData() != null) {
					map.put((String) entry.getKey(), result1.getFullData());
				}
			}
			return new Pair(map, saveMap.size() > 0 ? saveMap : null);
		}
		if (data instanceof List) {
			List listData = (List) data;
			int counter = listData.size();
			List list = new ArrayList(counter);
			List saveList = new ArrayList(counter);
			boolean valid = false;
			// saveList keeps null at unsaved positions so its indices line up with list. For [1,
			// SaveItem(x)] it gives save [null, x].
			for (int i = 0; i < counter; ++i) {
				Pair object = (getSavedData(null, listData.get(i)));
				if (object.getSaveData() != null) {
					valid = true;
				}
				saveList.add(object.getSaveData());
				list.add(object.getFullData());
			}
			return new Pair(list, valid ? saveList : null);
		}
		return new Pair(data, null);
	}

	public void setAutoSave(boolean b) {
		this.autoSave = b;
	}

	/**
	 * Apply the given cache seconds and generate respective HTTP headers,
	 * i.e. allow caching for a number of seconds or prevent caching if
	 * the given value is 0.
	 * <p>Generates an "Expires" HTTP header in HTTP 1.0 and a "max-age"
	 * value in the "Cache-Control" HTTP 1.1 header (in addition to the
	 * "must-revalidate" value if the "lastModified" flag is set).
	 * <p>Does nothing if the given value is less than 0.
	 * @param response current HTTP response
	 * @param seconds positive number of seconds into the future that
	 * the response should be cacheable for, or 0 to prevent caching
	 * @see #cacheForSeconds
	 * @see #preventCaching
	 */
	protected final void applyCacheSeconds(HttpServletResponse response,
			int seconds) {
		// Negative values set no cache headers at all.
		if (seconds > 0) {
			cacheForSeconds(response, seconds);
		} else if (seconds == 0) {
			preventCaching(response);
		}
	}

	/**
	 * Cache the response for the given number of seconds.
	 * @param response current HTTP response
	 * @param seconds number of seconds into the future that
	 * the response should be cacheable for
	 * @see #preventCaching
	 * @see #applyCacheSeconds
	 */
	protected final void cacheForSeconds(HttpServletResponse response,
			int seconds) {
		if (this.useExpiresHeader) {
			// HTTP 1.0 header
			response.setDateHeader(HEADER_EXPIRES, System.currentTimeMillis()
					+ seconds * 1000L);
		}
		if (this.useCacheControlHeader) {
			// HTTP 1.1 header: "max-age" directive
			String headerValue = "max-age=" + seconds;
			if (this.lastModified) {
				headerValue += ", must-revalidate";
			}
			response.setHeader(HEADER_CACHE_CONTROL, headerValue);
		}
	}

	/**
	 * Prevent the response from being cached.
	 * <p>Generates an "Expires" HTTP header and a "Cache-Control: no-cache"
	 * directive to prevent HTTP/1.1 caching,
	 * in addition to the "Pragma: no-cache" directive for HTTP/1.0.
	 * @param response current HTTP response
	 * @see #cacheForSeconds
	 * @see #applyCacheSeconds
	 */
	protected final void preventCaching(HttpServletResponse response) {
		// HTTP 1.0 header
		response.setHeader(HEADER_PRAGMA, "No-cache");
		if (this.useExpiresHeader) {
			// HTTP 1.0 header
			response.setDateHeader(HEADER_EXPIRES, 1L);
		}
		if (this.useCacheControlHeader) {
			// HTTP 1.1 header: "no-cache" is the standard value.
			response.setHeader(HEADER_CACHE_CONTROL, "no-cache");
		}
	}

	/**
	 * Set the number of seconds into the future that the response should
	 * be cacheable for, or less than 0 to allow caching without explicit
	 * headers, or 0 to prevent caching.
	 */
	public void setCacheSeconds(int cacheSeconds) {
		this.cacheSeconds = cacheSeconds;
	}

	public void setUseCacheControlHeader(boolean useCacheControlHeader) {
		this.useCacheControlHeader = useCacheControlHeader;
	}

	/**
	 * Set whether to use the HTTP 1.0 expires header.
	 * Default is "true".
	 * Can be turned off to rely on HTTP 1.1 cache-control header only.
	 */
	public void setUseExpiresHeader(boolean useExpiresHeader) {
		this.useExpiresHeader = useExpiresHeader;
	}

	/**
	 * Set whether to include the 'must-revalidate' directive in the response
	 * "Cache-Control" header.
	 * Only applied when caching for a positive number of seconds.
	 * Default is "false".
	 * @see #setCacheSeconds
	 */
	public void setLastModified(boolean lastModified) {
		this.lastModified = lastModified;
	}

	public void setClientTypeResolver(ClientTypeResolver clientTypeResolver) {
		this.clientTypeResolver = clientTypeResolver;
	}
	
	public void setForceXHTML(boolean forceXHTML) {
		this.forceXHTML = forceXHTML;
	}		

	public void setForceUsingJSP20EL(boolean forceUsingJSP20EL) {
		this.forceUsingJSP20EL = forceUsingJSP20EL;
	}	
	
	public void setForceJavaScriptDisabled(boolean forceJavaScriptDisabled) {
		this.forceJavaScriptDisabled = forceJavaScriptDisabled;
	}			
	
    public void setUsingDeviceClass(boolean usingDeviceClass) {
        this.usingDeviceClass = usingDeviceClass;
    }

	public static final String REQUEST_SCOPE_SUFFIX = ".request";
}
