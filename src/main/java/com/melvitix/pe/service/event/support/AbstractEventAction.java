package com.melvitix.pe.service.event.support;

import com.melvitix.pe.action.AbstractExecutableAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;

/** This is an action that do nothing, when it is executed, it post an event,
 *  subclass imepment this action should overide prepare to supply 
 *  the event to post. 
 * 
 **/
public abstract class AbstractEventAction extends AbstractExecutableAction {

    /**
     * Only set through setEventDispatcher; execute uses it without a null check, so it must be
     * injected before the first run.
     */
    private EventDispatcher dispatcher;
        

    /**
     * Execute does nothing besides dispatching whatever prepare builds from the context.
     */
    public void execute(Context context) throws PeException {
        dispatcher.dispatch(prepare(context));
    }
    
    /**
     * 子类实现此方法，返回相应的事件，如果不需要发送事件，直接返回null.
     * @param ctx
     * @return
     * @throws PeException
     */
    public abstract Event prepare(Context ctx) throws PeException;

    /**
     * @return the eventDispatcher
     */
    public EventDispatcher getEventDispatcher() {
        return dispatcher;
    }

    /**
     * @param eventDispatcher the eventDispatcher to set
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.dispatcher = eventDispatcher;
    }

}
