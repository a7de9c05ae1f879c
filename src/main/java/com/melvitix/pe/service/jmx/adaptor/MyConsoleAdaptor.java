/*
 * Exposes the MBean server through a text stream adaptor bound to the process's standard input,
 * output and error. The adaptor object's presence is the only record of activity: start creates
 * it, stop discards it.
 */
package com.melvitix.pe.service.jmx.adaptor;

import com.melvitix.pe.service.jmx.adaptor.support.JmxStreamAdaptor;

import java.io.IOException;

public class MyConsoleAdaptor extends AbstractAdaptor {

    JmxStreamAdaptor consoleAdaptor;

    public MyConsoleAdaptor() {
        this.host = "localhost";
        // No network socket is opened for the console, so the port is -1.
        this.port = -1;
        this.protocol = "console";
    }

    public void start() {
        // Each start builds a fresh stream adaptor; getServer() must already be set.
        consoleAdaptor = new JmxStreamAdaptor(System.in, System.out, System.err);
        consoleAdaptor.setMBSC(this.getServer());
        consoleAdaptor.start(false, true);
    }

    public void stop()  {
        if (this.isActive()) {
            try {
                consoleAdaptor.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when stopping threw, so isActive() reports false afterwards.
            consoleAdaptor = null;
        }
    }

    public boolean isActive()   {
        if (consoleAdaptor != null)
            return true;
        else  return false;
    }

    public static void main(String[] argv) {

    }

}
