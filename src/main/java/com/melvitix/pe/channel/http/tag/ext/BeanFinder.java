/*
 * Looks up beans, messages, styles, constants and classes for the tags in two Spring application
 * contexts. One is the transaction's context, reached through the Context stored under the request
 * attribute "_PEContext". The other is the main servlet context, stored under its own request
 * attribute. Several lookups try one context and fall back to the other only when it is a
 * different instance. Style JSON and argument-free messages are memoized in maps kept in page
 * scope through getPageCache and getBeanCache, so each cache lasts for a single page.
 */
package com.melvitix.pe.channel.http.tag.ext;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.channel.http.JsonUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.MultiBundlesClassLoader;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.Style;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

public class BeanFinder {
    /**
     * Page-scope attribute name under which getPageCache keeps the nested cache maps.
     */
    private static final String PAGE_CACHE_NAME = "com.melvitix.pe.http.tag.ext.BeanCache";

	@SuppressWarnings({ "unchecked" })
	public static <T> T findBean(ServletRequest request, String id, Class<T> type) throws ClassCastException {
		Object bean = null;
		ApplicationContext wc = getCtx(request).getTransactionConfig().getApplicationContext();
		if (wc.containsBean(id)) {
			bean = wc.getBean(id);
		}

		// Falls back to the main servlet context when the transaction context has no bean with
		// this id or has one of the wrong type; the check below still throws if the fallback also
		// yields a mismatch.
		if (bean == null || (type != null && !type.isInstance(bean))) {
			ApplicationContext wc1 = (ApplicationContext) request
					.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
			if (wc1 != wc && wc1.containsBean(id))
				bean = wc1.getBean(id);
		}

		if (bean != null && type != null && !type.isInstance(bean)) {
			throw new ClassCastException("found bean '" + id + "' type mismatch, require: " + type.getName());
		}
		return (T) bean;
	}


	public static <T> Map<String, T> findBeans(ServletRequest request, Class<T> type) {
		Map<String, T> beans = new LinkedHashMap<String, T>();
		ApplicationContext wc = (ApplicationContext) request
				.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		// Main-context beans go in first, so a transaction-context bean with the same name
		// replaces the value while keeping the earlier position in the ordered map.
		beans.putAll(wc.getBeansOfType(type));
		ApplicationContext wc1 = getCtx(request).getTransactionConfig().getApplicationContext();
		if (wc1 != wc) {
			beans.putAll(wc1.getBeansOfType(type));
		}
		return beans;
	}

	public static Context getCtx(ServletRequest request) {
		return (Context) request.getAttribute("_PEContext");
	}

	public static Map<?,?> getFields(ServletRequest request, String txCode) {
		TransactionConfig txCfg = findBean(request, txCode, TransactionConfig.class);
		if (txCfg != null) {
			return txCfg.getFields();
		}
		return null;
	}

	public static Map<String, Object> getStyle(ServletRequest request, String styleStr) {

		String styleName = styleStr;

		Map<String, Object> attributes = new LinkedHashMap<String, Object>(5);
		// Inline attributes follow the bean name in braces: for "grid{width=100;color=red}" the
		// name is "grid" and the map gets width=100 and color=red. A '{' at index 0 is not treated
		// as inline, so the whole string is then the bean name.
		int offset = styleStr.indexOf('{');
		if (offset > 0) {
			int offset2 = styleStr.indexOf('}');
			if (offset2 <= 0) {
				throw new IllegalArgumentException("Style_String_is_invalid:" + styleStr);
			}
			String attrStr = styleStr.substring(offset + 1, offset2);
			parseAttributes(attrStr, attributes);
			styleName = styleStr.substring(0, offset);
		}

		// If no Style bean is found, the map holds only the inline attributes.
		Style style = BeanFinder.findBean(request, styleName, Style.class);
		if (style != null && style.getSetting() != null) {
			Map<String, String> setting = style.getSetting();
			// Style settings are added after the inline attributes and never replace an inline value
			// for the same key.
			for (String key : setting.keySet()) {
				if (!attributes.containsKey(key))
					attributes.put(key, setting.get(key));
			}
		}
		return attributes;

	}

	public static String getStyleJson(PageContext pCtx, String styleStr) throws IOException {
		String style = (String) getBeanCache(pCtx, "styleJson").get(styleStr);
		if (style != null)
			return style;
		Map<String, Object> attributes = BeanFinder.getStyle(pCtx.getRequest(), styleStr);
		// Results are cached by the full style string; an empty result is not cached, so it is
		// rebuilt on every call and null is returned.
		if (attributes != null && !attributes.isEmpty()) {
			style = JsonUtils.encode(attributes);
			getBeanCache(pCtx, "styleJson").put(styleStr, style);
		}
		return style;
	}

	/**
	 * Each non-blank entry is key=value; a bare key gets an empty value. Keys and values are not trimmed.
	 */
	private static void parseAttributes(String attr, Map<String, Object> attrMap) {
		if (attr == null || attr.trim().length() == 0)
			return;
		String[] attrs = StringUtils.delimitedListToStringArray(attr, ";");
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].trim().length() == 0)
				continue;
			String[] item = StringUtils.delimitedListToStringArray(attrs[i], "=");
			attrMap.put(item[0], item.length > 1 ? item[1] : "");
		}
	}

	public static String getMessage(PageContext pCtx, String key, Object[] args) {
		// Only calls without arguments use the page cache, since the text of a formatted message
		// depends on its arguments.
		String msg = (args == null || args.length == 0) ? (String) getBeanCache(pCtx, "messages").get(key) : null;
		if (msg != null)
			return msg;

		Locale locale = getCtx(pCtx.getRequest()).getLocale();
		ApplicationContext wc = getCtx(pCtx.getRequest()).getTransactionConfig().getApplicationContext();
		msg = findMessage(wc, key, args, locale);

		if (msg == null) {
			ApplicationContext wc1 = (ApplicationContext) pCtx.getRequest()
					.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
			if (wc1 != wc)
				msg = findMessage(wc1, key, args, locale);

		}

		// 未找到消息时返回键本身
		if (msg == null)
			msg = key;

		// The key fallback is cached too, so a missing message is looked up once per page.
		if (args == null || args.length == 0)
			getBeanCache(pCtx, "messages").put(key, msg);
		return msg;
	}

	public static String findMessage(ApplicationContext ctx, String key, Object[] args, Locale locale) {
		// Only the first MessageSource bean returned is used; any exception from it, such as a
		// missing code, yields null.
		Map msgSources = ctx.getBeansOfType(MessageSource.class);
		if (msgSources.size() > 0) {
			MessageSource src = (MessageSource) msgSources.values().iterator().next();
			try {
				return src.getMessage(key, args, locale);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static String getMessage(ApplicationContext ctx, String key, Object[] args, Locale locale) {
		String msg = findMessage(ctx, key, args, locale);

		// 未找到消息时返回键本身
		if (msg == null)
			return key;

		return msg;

	}

	public static Map<Object, String> getConsts(ServletRequest request, String key, String prepend) {
		Locale locale = getCtx(request).getLocale();
		ApplicationContext wc = getCtx(request).getTransactionConfig().getApplicationContext();
		Map<Object, String> map = getConsts0(wc, key, locale, prepend);

		// getConsts0 returns null only when the context has no "constantsMap" bean; an existing
		// map that lacks the key gives an empty map, which skips the fallback to the main context.
		if (map == null) {
			ApplicationContext wc1 = (ApplicationContext) request
					.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
			if (wc1 != wc)
				map = getConsts0(wc1, key, locale, prepend);
		}
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<Object, String>  getConsts0(ApplicationContext wc, String key, Locale locale,
			String prepend) {
		
		if (wc.containsBean("constantsMap")) {
			Map<Object, String> bean = new LinkedHashMap<Object, String>();
			Map<?,?> consts = (Map<?,?>) wc.getBean("constantsMap");
			if (consts.containsKey(key)) {
				// The empty-string key puts the prepend label first in the ordered map, ahead of
				// the constant values.
				if (prepend != null)
					bean.put("", prepend);
				// The entry for key must be a list of values; each value is mapped to the message
				// for the key built by Regex.cat from key, "." and the value, or to that key when
				// no message exists.
				List<String> vals = (List<String>) consts.get(key);
				for (String v : vals) {
					String m = getMessage(wc, Regex.cat(key, ".", v),null, locale);
					bean.put(v, m);
				}
			}
			return bean;
		}
		return null;
	}


	public static ClassLoader getClassLoader(ServletRequest request) {
		ApplicationContext cac = getCtx(request).getTransactionConfig().getApplicationContext();
		ApplicationContext pac = (ApplicationContext) request
				.getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		ClassLoader classLoader;
		// With distinct contexts, classes are resolved through a MultiBundlesClassLoader built
		// from the loaders of both contexts.
		if (pac == cac) {
			classLoader = pac.getClassLoader();
		} else {
			classLoader = new MultiBundlesClassLoader(pac.getClassLoader(), cac.getClassLoader());
		}
		return classLoader;
	}

	public static Class<?> loadClass(String name, ServletRequest request) throws ClassNotFoundException {
		return getClassLoader(request).loadClass(name);
	}

	@SuppressWarnings("unchecked")
	public static <T> T createObject(String name, Class<T> type, ServletRequest request){
		// Load, instantiation and type-check failures all come out as IllegalStateException, with
		// the original as the cause.
		try{
			Class<?> cls = loadClass(name, request);
			Object obj = cls.newInstance();
	
			if (type != null && !type.isInstance(obj)) {
				throw new ClassCastException("class " + name + " is not " + type.getName());
			}
			return (T) obj;
				
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> getPageCache(PageContext pCtx) {
		Map<String, Map<String, Object>> cache = (Map<String, Map<String, Object>>) pCtx.getAttribute(PAGE_CACHE_NAME,
				PageContext.PAGE_SCOPE);
		if (cache == null) {
			cache = new HashMap<String, Map<String, Object>>(3);
			pCtx.setAttribute(PAGE_CACHE_NAME, cache, PageContext.PAGE_SCOPE);
		}
		return cache;
	}
	
	/**
	 * Creates the named inner map on first use; the ids used here are "styleJson" and "messages".
	 */
	private static Map<String, Object> getBeanCache(PageContext pCtx, String id) {
		Map<String, Map<String, Object>> cache = getPageCache(pCtx);
		Map<String, Object> cc = cache.get(id);
		if	(cc ==null) {
			cc = new HashMap<String, Object>(5);
			cache.put(id, cc);
		}
		return cc;
	}

}
