/*
 * Logs at info level, with the attribute name and session id, whenever an instance is bound into
 * or removed from a session. One static logger serves all instances.
 */
package com.melvitix.pe.service.session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleBindingListener implements SessionBindingListener {
    private static Log log;

    static {
        log = LogFactory.getLog(SimpleBindingListener.class);
    }

    public void valueBound(SessionBindingEvent event) {
        // getId has no validity check, so this also works while a session is being invalidated.
        log.info("--> binding... " + event.getName() + " in session:" + event.getSession().getId());
    }

    public void valueUnBound(SessionBindingEvent event) {
        log.info("<-- unbinding... " + event.getName() + " in session:" + event.getSession().getId());
    }
}
