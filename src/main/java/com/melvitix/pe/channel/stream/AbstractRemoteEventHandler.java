/*
 * Base for handlers that read one inbound event from a channel. handle parses the channel's input
 * stream with the Transformer named by parser, passing a null context, and hands the result and
 * the channel to the subclass's handleInternal. The transformer factory and parser name must be
 * set before handle runs, and no reply is written here.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRemoteEventHandler implements Handler {
    
    protected Log log = LogFactory.getLog(this.getClass());
    
    /**
     * Exposed to subclasses through getEventDispatcher, so handleInternal can forward the events
     * it builds.
     */
    private EventDispatcher eventDispatcher;
    
    private TransformerFactory transformerFactory;
    
    private String parser;

    public void handle(Channel channel) throws Exception {
        Transformer trans = this.getTransformerFactory().getTransformer(this.parser);
        Object inObject = trans.parse(channel.getInputStream(), null);
        this.handleInternal(inObject, channel);
    }
    
    protected abstract void handleInternal(Object inData, Channel channel);

    /**
     * @return the eventDispatcher
     */
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * @param eventDispatcher the eventDispatcher to set
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public String getParser() {
        return this.parser;
    }

    public TransformerFactory getTransformerFactory() {
        return this.transformerFactory;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

    public void setTransformerFactory(TransformerFactory factory) {
        this.transformerFactory = factory;
    }

}
