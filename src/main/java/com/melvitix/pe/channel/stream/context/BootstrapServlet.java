/*
 * Starts a Spring application context for TCP handling inside a servlet container, but serves no
 * HTTP requests. Spring's HttpServletBean binds the servlet init parameters to the two setters,
 * then calls initServletBean. That method builds the context, links it to the web application's
 * root context and keeps it in a field. destroy later closes that same context.
 */
package com.melvitix.pe.channel.stream.context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.HttpServletBean;

public class BootstrapServlet extends HttpServletBean {

    public static final Class DEFAULT_CONTEXT_CLASS;
    static Class class$0;

    static {
        // The default class is looked up by name once and cached in class$0. If the class is
        // missing, loading this servlet class fails with NoClassDefFoundError.
        Class clz = class$0;
        if (clz == null) {
            try {
                clz = Class.forName("com.melvitix.pe.channel.stream.context.XmlTcpApplicationContext");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            class$0 = clz;
        }
        DEFAULT_CONTEXT_CLASS = clz;

    }

    private Class contextClass;
    private String contextConfigLocation;
    private ApplicationContext applicationContext;

    {
        // Each instance starts with the default class, which a contextClass init parameter can
        // replace through setContextClass.
        contextClass = DEFAULT_CONTEXT_CLASS;
    }

    public void setContextClass(Class contextClass) {
        this.contextClass = contextClass;
    }

    public void setContextConfigLocation(String contextConfigLocation) {
        this.contextConfigLocation = contextConfigLocation;
    }

    /**
     * If creation throws, the error is logged and rethrown, so servlet initialisation fails and
     * applicationContext stays null.
     */
    protected final void initServletBean() throws BeansException {
        long startTime = System.currentTimeMillis();
        if (logger.isInfoEnabled()) {
            logger.info("tcp dispatcher init");
        }

        try {
            this.applicationContext = createContext();
        } catch (BeansException e) {
            logger.error("Context initialization failed", e);
            throw e;
        }

        if (logger.isInfoEnabled()) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            logger.info(new StringBuffer("init completed in ").append(elapsedTime).append(" ms").toString());
        }
    }

    private ApplicationContext createContext() throws BeansException {
        if (logger.isInfoEnabled())
            logger.info(new StringBuffer("tcp dispatcher will try to create custom ApplicationContext context of class '").append(contextClass.getName()).append("'").toString());

        // This is null when the web application has no root context, so the new context then has
        // no parent.
        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // The cast requires contextClass to be XmlTcpApplicationContext or a subclass; any other
        // class fails here with ClassCastException.
        XmlTcpApplicationContext context = (XmlTcpApplicationContext) BeanUtils.instantiateClass(contextClass);
        context.setParent(wac);
        if (contextConfigLocation != null) {
            // Splits on space, comma or semicolon, trims each token and drops empty ones, so
            // "a.xml, b.xml;;c.xml" gives a.xml, b.xml and c.xml.
            context.setConfigLocations(StringUtils.tokenizeToStringArray(contextConfigLocation, " ,;", true, true));
        }
        // Refresh must follow setParent and setConfigLocations so the beans load from those
        // locations and can resolve beans from the parent.
        context.refresh();

        return context;
    }

    protected void doGet(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException {
        throw new ServletException("boot strap servlet cannot be execute.");
    }

    protected void doPost(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException {
        throw new ServletException("boot strap servlet cannot be execute.");
    }

    public void destroy() {
        getServletContext().log("Closing TcpApplicationContext");
        // The instanceof test is false for null, so close is skipped if init failed.
        if (applicationContext instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) applicationContext).close();
        }
    }


}
