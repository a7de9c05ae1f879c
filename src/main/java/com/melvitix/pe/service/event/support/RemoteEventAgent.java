package com.melvitix.pe.service.event.support;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.service.event.RemoteEventSource;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Description:</b> 
 * 		<li>it will be register to the event dispatcher, it will redirect the event to
 *  remote pe system; events coming from a RemoteEventSource are ignored.
 *      <li>it will convert the ev to other external format with the configured transformer, and send the convert content through the transport.</li>
 * <b>See Also: </b> 
 *   		<li>RemoteEventSource</li> 
 */
public class RemoteEventAgent implements EventListener {


    private Transport transport;

    private TransformerFactory transformerFactory;

    private String format;

    private Log log = LogFactory.getLog(getClass());

    /**
     * Distinct tokens from setId; the array order is not kept.
     */
    private Object[] id;

    private EventDispatcher eventDispatcher;
    
    /**
     * @see com.melvitix.pe.service.event.EventListener#post(com.melvitix.pe.service.event.Event)
     */
    public Event post(Event ev) {
        // Events that arrived from a remote system are not forwarded, so they are never sent back
        // out.
        if (ev.getSource() instanceof RemoteEventSource) {
            if(log.isDebugEnabled()) {
                log.debug(new StringBuffer("ignore remote event: ").append(ev).toString());
            }
            return ev;
        }
        Map msg = new HashMap();
        // The source is sent in its string form, so a null source throws here.
        msg.put("EventSource", ev.getSource().toString());
        msg.put("EventType", new Integer(ev.getType()));
        msg.put("EventTarget", ev.getTarget());
        msg.put("EventData", ev.getData());
        // Looked up on every post, so a changed format applies from the next event.
        Transformer f = getTransformerFactory().getTransformer(format);
        try {
            Object rsp = f.format(msg, msg);
            rsp = transport.submit(rsp);
            // Any non-null reply from the transport counts as a failure and is carried in the
            // exception.
            if (rsp != null) {
                throw new PeRuntimeException("peservice.can_not_reach_host",
                        new Object[] { rsp });
            }
        } catch (PeException e) {
            log.error("post event failed", e);
            throw new PeRuntimeException("pe.fatal_system_error", e);
        }
        return null;
    }

    /**
     * @return the transport
     */
    public Transport getTransport() {
        return transport;
    }

    

    /**
     * @param transport
     *            the transport to set
     */
    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the transformerFactory
     */
    public TransformerFactory getTransformerFactory() {
        return transformerFactory;
    }

    /**
     * @param format
     *            the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @param transformerFactory
     *            the transformerFactory to set
     */
    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

    /**
     * @return the id
     */
    public Object getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(Object id) {
        
        Set s = new HashSet();
        StringTokenizer st = new StringTokenizer((String)id, ", ");
        while (st.hasMoreTokens()) {
            s.add(st.nextToken());
        }
        this.id = s.toArray();
        if (eventDispatcher != null) {
            eventDispatcher.register(this);
        }
    }



    /**
     * @param eventDispatcher
     *            the eventDispatcher to set
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        // Keeps the dispatcher so setId can register once the id is known; each call made while
        // an id is set registers this listener again.
        this.eventDispatcher = eventDispatcher;
        if (id != null) {
            eventDispatcher.register(this);
        }
    }

}
