/*
 * Routes a Spring view name to one of several registered view resolvers. resolveViewName splits
 * the name on a comma into a resolver key and a view name, looks the key up in the resolvers map,
 * and passes only the view name to that resolver. A key with no entry falls back to a single
 * lazily built UrlBasedLocaleViewResolver, which all later misses share.
 */
package com.melvitix.pe.channel.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.context.support.WebApplicationObjectSupport;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/***
 * <code>MultiViewResolver</code>
 * 解决多视图问题,可以配置底层分发到具体的viewResolver
 *
 */
public class MultiViewResolver extends WebApplicationObjectSupport implements ViewResolver
{    
	/**
	 * 所有注册ViewResolver
	 */
	private Map resolvers = new HashMap(5);
	
	/**
	 * 在没有找到实现的ViewResolver,使用默认的ViewResolver
	 */
    private volatile UrlBasedLocaleViewResolver defaultResolver;

    /**
     * 传入ViewResolver 实例Map, Key为对应的JSP实现的目录名
     */
    public void setResolvers(Map resolvers)
    {
        // Replaces the map outright rather than merging into it; keys are matched against the part
        // of a view name before the comma.
        this.resolvers = resolvers;
    }

	public View resolveViewName(String viewName, Locale locale) throws Exception
	{
	    // For example "mobile,order/list" gives key "mobile" and view name "order/list".
	    String[] values = splitViewName(viewName);
	    ViewResolver resolver = getViewResolver(values[0]);
		return resolver.resolveViewName(values[1], locale);
	}

	/**
	 * 按目录名查找ViewResolver, 找不到时使用默认的ViewResolver
	 */
	protected ViewResolver getViewResolver(String viewName)
	{		
	    ViewResolver resolver = (ViewResolver) resolvers.get(viewName);
		if (resolver != null)
		    return resolver;
		
		// Checked twice so only the first misses take the lock; the field is volatile so the
		// unlocked read sees a fully configured instance.
		if (defaultResolver == null)
		{
		    synchronized (this)
		    {
		        if (defaultResolver == null)
		        {
		            // fallback to default resolver.
		            UrlBasedLocaleViewResolver fallback = new UrlBasedLocaleViewResolver();
		            // The fallback is given the same application context this resolver runs in.
		            fallback.setApplicationContext(getApplicationContext());
		            defaultResolver = fallback;
		        }
		    }
		}
		return defaultResolver;
	}
	
	
	/**
	 * 分离出viewname 和 subDirName
	 */
	protected String[] splitViewName(String viewName)
	{
	    String values[] = new String[2];
	    String[] tmp = StringUtils.delimitedListToStringArray(viewName, ",");
	    // A name without a comma is looked up under "default", so "order/list" uses the resolver
	    // registered as "default", or the fallback if there is none.
	    if (tmp.length == 1)
	    {
	        values[0] = "default";
	        values[1] = tmp[0];
	    }else if (tmp.length == 2)
	    {
	        values[0] = tmp[0];
	        values[1] = tmp[1];
	    }
	    return values;
	}
	
}
