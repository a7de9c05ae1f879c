/*
 * Static helpers that read per-request values, preferring request attributes and falling back to
 * request parameters.
 */
package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.OriginalDataInterface;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class RequestUtils
{

    public static String getReferer(HttpServletRequest request)
    {
        // An attribute set during processing takes precedence over the _viewReferer request
        // parameter.
        String referer = (String) request.getAttribute("_viewReferer");
        if (referer != null) 
        {
            return referer;
        }
        return request.getParameter("_viewReferer");
    }

    public static Context getContext(HttpServletRequest request)
    {
        return (Context) request.getAttribute("_PEContext");
    }
    
    public static Map getOriginalData(HttpServletRequest request)
    {
        Context ctx = getContext(request);
        // Only a context implementing OriginalDataInterface supplies its own data; otherwise,
        // including when no context is stored under _PEContext, the raw parameter map is returned.
        if (ctx != null && ctx instanceof OriginalDataInterface)
        {
            return ((OriginalDataInterface) ctx).getOriginalData();
        }
        return  request.getParameterMap();
    }
}
