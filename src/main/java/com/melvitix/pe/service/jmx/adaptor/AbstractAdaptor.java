/*
 * Holds the settings shared by the concrete adaptors: the MBean server they expose, host, port,
 * protocol name and an MBean name filter. Subclasses supply start, stop and isActive, and read
 * these fields when started, so setters must run before start.
 */
package com.melvitix.pe.service.jmx.adaptor;

import javax.management.MBeanServer;

public abstract class AbstractAdaptor implements Adaptor {

    /**
     * Read by subclasses in start(); a null server is passed on unchecked.
     */
    MBeanServer server;
    String host;
    int port;
    String protocol;

    public MBeanServer getServer() {
        return server;
    }

    public void setServer(MBeanServer server) {
        this.server = server;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * ObjectName pattern matching every MBean in every domain; the HTTP adaptor uses it as the
     * list filter when a request gives none.
     */
    String defaultFilter = "*:*";

    public String getDefaultFilter() {
        return defaultFilter;
    }

    /**
     * Replaces the whole pattern, not only its domain part.
     */
    public void setDefaultFilter(String domain) {
        defaultFilter = domain;
    }



}
