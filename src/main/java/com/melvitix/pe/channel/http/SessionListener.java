/*
 * Removes a logged-in user from the "successUserRegistry" ResourceList bean when that user's HTTP
 * session is destroyed. The bean is looked up lazily from a Spring WebApplicationContext stored
 * among the servlet context attributes. Nothing happens on session creation.
 */
package com.melvitix.pe.channel.http;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.core.User;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;

public class SessionListener implements HttpSessionListener {
	private ResourceList resourceList = null ;
    protected Log log = LogFactory.getLog(getClass());
	public void sessionCreated(HttpSessionEvent event) {		
	}

	public void sessionDestroyed(HttpSessionEvent event) {	
		try{
			HttpSession session=event.getSession();
			User user=(User)session.getAttribute("_USER");
			// If no WebApplicationContext attribute is found, resourceList stays null and init
			// runs again on the next destroyed session.
			if(resourceList==null)
				init(session);
			
			// Users already marked as logged out are skipped, and entries are keyed by the user's
			// unique id.
			if(user!=null&&!user.isLogout()){
				resourceList.remove(user.getUniqueId());
			}
		}catch(Exception e){
			log.error("pe.http.fail_to_remove user",e);
		}
	
	}
	
	public void init(HttpSession session){
		ServletContext servletContext=  session.getServletContext();

		// Every attribute is scanned, so if several hold a WebApplicationContext, the last one
		// seen sets resourceList.
		for (Enumeration enumeration = servletContext.getAttributeNames(); enumeration.hasMoreElements();) {
			String attribName = (String)enumeration.nextElement();
		    Object attrib = servletContext.getAttribute(attribName); 
		    if (attrib instanceof WebApplicationContext) {  
		    	WebApplicationContext webContext = (WebApplicationContext) attrib;
		    	resourceList = (ResourceList)webContext.getBean("successUserRegistry");
		    }
		}
	}
	

}
