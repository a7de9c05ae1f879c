/*
 * Exposes the MBean server over HTTP by wiring an HTML command renderer into a small socket
 * server, without TLS or client authentication. The server object doubles as the active flag: it
 * is non-null only after a successful start and until stop.
 */
package com.melvitix.pe.service.jmx.adaptor;

import com.melvitix.pe.service.jmx.adaptor.support.JmxHtmlAdaptor;
import com.melvitix.pe.service.jmx.adaptor.support.JmxHttpServer;

import java.io.IOException;

public class MyHttpAdaptor extends AbstractAdaptor {

    JmxHttpServer httpAdaptor;

    /**
     * The port is left at 0 unless setPort is called before start.
     */
    public  MyHttpAdaptor() {
        this.host = "localhost";
        this.protocol = "http";
    }

    public void start() {

        JmxHtmlAdaptor htmlAdaptor = new JmxHtmlAdaptor();
        htmlAdaptor.setMBSC(this.getServer());
        // The server may bind one of the next nine ports if this one is taken; this adaptor's port
        // field keeps the requested value.
        httpAdaptor = new JmxHttpServer(this.getPort(), this.getDefaultFilter(), htmlAdaptor, false, false);
        try {
            httpAdaptor.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Cleared so a failed start leaves isActive() false.
            httpAdaptor = null;
        }

    }

    public void stop() {
        if (this.isActive()) {
            try {
                httpAdaptor.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpAdaptor = null;
        }
    }

    public boolean isActive() {
        if (httpAdaptor != null)
            return true;
        else
            return false;
    }
}
