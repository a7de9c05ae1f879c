package com.melvitix.pe.channel.http;

import java.util.Locale;

import org.springframework.beans.BeanUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractCachingViewResolver;
import org.springframework.web.servlet.view.AbstractUrlBasedView;

/**
 * Builds views of viewClass with a URL of prefix, view name and suffix. The locale is optionally
 * inserted as a directory or a name suffix. The superclass caches each view per name and locale.
 */
public class UrlBasedLocaleViewResolver extends AbstractCachingViewResolver{
	private Class viewClass;

	private String prefix = "";

	private String suffix = "";

	private String contentType;

	private String requestContextAttribute;
	
	/**
	 * Starts at MODE_NONE. Once set to a directory or suffix mode, setLocaleMode(0) does not
	 * switch it back.
	 */
	private int localeMode=0;
	
	private static final int MODE_NONE = 0;
	private static final int MODE_LOCALE_DIRECTORY = -1;
	private static final int MODE_LOCALE_SUFFIX = 1;
	
	

	/**
	 * Uses JstlView as the default view class.
	 */
	public UrlBasedLocaleViewResolver()
	{
		 // JstlView is loaded by name once and shared by all instances. If it is absent,
		 // construction fails with NoClassDefFoundError.
		 if (jstlViewClass == null) {
			try {
				jstlViewClass = Class.forName("org.springframework.web.servlet.view.JstlView");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
	 setViewClass(jstlViewClass);
	}
	
	public void setViewClass(Class viewClass) {
		// loadView casts to AbstractUrlBasedView and calls setUrl, so any class that is not a
		// subclass is refused here.
		if (viewClass == null || !getAbstractViewClass().isAssignableFrom(viewClass)) {
			throw new IllegalArgumentException(
			    "Given View class [" + viewClass.getName() + "] is not of type [" + getAbstractViewClass().getName() + "]");
		}
		this.viewClass = viewClass;
	}

	/**
	 * Return the AbstractUrlBasedView class for this view resolver.
	 * Every view class must be assignable to it.
	 */
	protected Class getAbstractViewClass() {
		if(abstractUrlBasedViewClass==null){
			try {
				abstractUrlBasedViewClass = Class.forName("org.springframework.web.servlet.view.AbstractUrlBasedView");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}			
		}
	
		return abstractUrlBasedViewClass;
	}

	/**
	 * Set the localeMode. A positive value appends the locale to the view name,
	 * a negative value puts the locale in a directory, zero leaves the mode unchanged.
	 * @see #MODE_LOCALE_DIRECTORY
	 * @see #MODE_NONE
	 * @see #MODE_LOCALE_SUFFIX
	 * @param localeMode The localeMode to set
	 */
	public void setLocaleMode(int localeMode) {
		// Only the sign matters. For example, 5 selects suffix mode and -3 selects directory mode.
		if (localeMode>0){
			this.localeMode = MODE_LOCALE_SUFFIX;
		}else if (localeMode<0) {
			this.localeMode = MODE_LOCALE_DIRECTORY;
		}
	}

	/**
	 * Set the prefix that gets prepended to view names when building a URL.
	 * @see #setSuffix
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Set the suffix that gets appended to view names when building a URL.
	 * @see #setPrefix
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Set the content type of the views created by this resolver.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Set the name of the RequestContext attribute for all views, or null
	 * if not needed.
	 */
	public void setRequestContextAttribute(String requestContextAttribute) {
		this.requestContextAttribute = requestContextAttribute;
	}

	/**
	 * Creates a new view instance of the specified view class and configures it.
	 * Does <i>not</i> perform any lookup for pre-defined views!
	 * <p>The locale mode decides where the locale goes in the view URL.
	 */
	protected View loadView(String viewName,  Locale locale) {
		AbstractUrlBasedView view = (AbstractUrlBasedView) BeanUtils.instantiateClass(viewClass);
		view.setBeanName(viewName);

		if (localeMode==MODE_NONE){
			view.setUrl(this.prefix + viewName + this.suffix);
		}else if(localeMode==MODE_LOCALE_DIRECTORY){
			// With prefix "/WEB-INF/jsp/", suffix ".jsp", view "home" and locale zh_CN, this gives
			// "/WEB-INF/jsp/zh_CN/home.jsp". Suffix mode gives "/WEB-INF/jsp/home_zh_CN.jsp".
			view.setUrl(this.prefix+locale+'/' + viewName + this.suffix);
		}else if(localeMode==MODE_LOCALE_SUFFIX){
			view.setUrl(this.prefix + viewName + '_'+locale + this.suffix);
		}
		
		
		// Left unset, the view keeps its own default content type.
		if (this.contentType != null) {
			view.setContentType(this.contentType);
		}
		view.setRequestContextAttribute(this.requestContextAttribute);
		// a JstlView renders with the servlet context and message source of the application context
		view.setApplicationContext(getApplicationContext());
		return view;

	}
	
	/**
	 * View classes, loaded on first use.
	 */
	static  Class jstlViewClass = null;

	static Class abstractUrlBasedViewClass;
}
