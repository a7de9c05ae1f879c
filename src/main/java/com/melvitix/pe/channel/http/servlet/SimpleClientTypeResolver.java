/*
 * Classifies a request as "xml" or "wap" from its Accept and x-wap-profile headers, and returns
 * null when neither matches.
 */
package com.melvitix.pe.channel.http.servlet;

import javax.servlet.http.HttpServletRequest;

public class SimpleClientTypeResolver implements ClientTypeResolver
{
    
    private String xmlAcceptType = "text/xml";
    public String getClientType(HttpServletRequest request)
    {
        String accept = request.getHeader("accept");
        if (accept != null)
        {
            // The XML type is checked first, so an Accept header holding both it and vnd.wap gives
            // "xml".
            if (accept.indexOf(this.xmlAcceptType) >= 0)
                return "xml";
            else if (accept.indexOf("vnd.wap") >= 0)
                return "wap";
        }

        if (request.getHeader("x-wap-profile") != null)
            return "wap";

        return null;
    }
    
    public void setXmlAcceptType(String xmlAcceptType){
        this.xmlAcceptType = xmlAcceptType;
    }

}
