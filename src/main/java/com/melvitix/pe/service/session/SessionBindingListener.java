package com.melvitix.pe.service.session;

/**
 * The listener interface for receiving sessionBinding events.
 * The class that is interested in processing a sessionBinding
 * event implements this interface. When the sessionBinding
 * event occurs, that object's appropriate method is invoked.
 */
public interface SessionBindingListener {
    /**
     * 值在会话中被设置时调用此方法.
     * @param event the event
     */
    void valueBound(SessionBindingEvent event);

    /**
     * 值在会话中被移除时调用此方法.
     * @param event the event
     */
    void valueUnBound(SessionBindingEvent event);
}
