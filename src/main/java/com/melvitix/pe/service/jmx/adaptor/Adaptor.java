/*
 * Lifecycle and descriptive getters through which callers drive an adaptor exposing an MBean
 * server.
 */
package com.melvitix.pe.service.jmx.adaptor;

import javax.management.MBeanServer;

public interface Adaptor {
    public String getDefaultFilter();
    public MBeanServer getServer() ;
    public void start();
    public void stop();
    public String getHost();
    public int getPort();
    public String getProtocol();
    public boolean isActive();
}
