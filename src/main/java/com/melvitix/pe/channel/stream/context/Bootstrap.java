package com.melvitix.pe.channel.stream.context;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * Stand-alone counterpart of BootstrapServlet: builds the XmlTcpApplicationContext from a location
 * list and keeps it. Its refresh starts every executor, then every server.
 */
public class Bootstrap {

    private String contextConfigLocation;

    private XmlTcpApplicationContext applicationContext;

    public void setContextConfigLocation(String contextConfigLocation) {
        this.contextConfigLocation = contextConfigLocation;
    }

    public void init() {
        XmlTcpApplicationContext context = new XmlTcpApplicationContext();
        if (contextConfigLocation != null) {
            // Locations may be separated by spaces, commas or semicolons, as in BootstrapServlet.
            context.setConfigLocations(StringUtils.tokenizeToStringArray(contextConfigLocation, " ,;", true, true));
        }
        context.refresh();
        this.applicationContext = context;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
