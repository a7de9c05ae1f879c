/*
 * Forwards to a JSTL page whose URL may hold one '$' placeholder, replaced by the client type
 * taken from the Accept header.
 */
package com.melvitix.pe.channel.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.JstlView;

public class UrlView extends JstlView {
	protected String prepareForRendering(HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		//resolve url
		String url = getUrl();
		//search place holder '$'
		int idx = url.indexOf('$');
		if (idx<0) {
			return url;
		} 
		//replace the place holder with the client type(wml or html)
		StringBuffer buf=new StringBuffer();
		// Only the first '$' is replaced; for example /pages/$/home.jsp becomes
		// /pages/wml/home.jsp for a WAP browser.
		buf.append(url.substring(0,idx));
		buf.append(getClientType(request));
		buf.append(url.substring(idx+1));
		return buf.toString();
	}

	public String getClientType(HttpServletRequest req) {
		String acceptData = req.getHeader("accept");
		// A missing Accept header falls back to html.
		if ((acceptData!=null)&&(acceptData.indexOf("text/vnd.wap.wml")>=0)){
			return "wml";
		}else{
			return "html";		
		}
		
	}

	
}
