package com.melvitix.pe.service.session;

/**
 * The listener interface for receiving session events.
 * The class that is interested in processing a session
 * event implements this interface. When the session event
 * occurs, that object's appropriate method is invoked.
 */
public interface SessionListener
{
    /**
     * Session created.
     * 
     * @param event
     *            the event
     */
    public void sessionCreated(SessionEvent event);

    /**
     * Session destroyed.
     * 
     * @param event
     *            the event
     */
    public void sessionDestroyed(SessionEvent event);
}
