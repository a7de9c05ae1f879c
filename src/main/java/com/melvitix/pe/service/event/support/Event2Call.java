/*
 * Routes dispatched events to reflective method calls. setMapping builds a table from event type
 * to a target object, a method and its parameter names, and post looks up each event's type and
 * invokes that method with the event data. setId and setEventDispatcher each register this
 * listener once the other value is present, so either setter may come first.
 */
package com.melvitix.pe.service.event.support;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.validation.convert.Converters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Turns events into reflective method calls on configured objects.
 */
public class Event2Call implements EventListener {

     

    /**
     * Holds the distinct tokens parsed by setId as an Object[], not the string that was passed in.
     */
    private Object id;

    private Log log = LogFactory.getLog(getClass());

    private EventDispatcher eventDispatcher;

    /** 
     * key: event.type
     * value: MethodDefinition     
     */
    private Map methodDefinitions;
    
    static Class mapClass = null;
    
    static Class collectionClass = null;

    /**
     * One mapping entry: the target object, the resolved method, and the parameter names in the
     * same order as the method's parameter types, or null for a no-argument method.
     */
    class MethodDefinition {
        
        private Object object;
        
        private Method method;
        
        private String[] paraNames;

        /**
         * @return the method
         */
        public Method getMethod() {
            return method;
        }

        /**
         * @return the paraNames
         */
        public String[] getParaNames() {
            return paraNames;
        }
        /**
         * @param method the method to set
         */
        public void setMethod(Method method) {
            this.method = method;
        }
        /**
         * @param paraNames the paraNames to set
         */
        public void setParaNames(String[] paraNames) {
            this.paraNames = paraNames;
        }

        /**
         * @return the object
         */
        public Object getObject() {
            return object;
        }

        /**
         * @param object the object to set
         */
        public void setObject(Object object) {
            this.object = object;
        }
        
    };

    public Event post(Event ev) {
        if(log.isInfoEnabled()) {
            log.info(ev);
        }
        int type = ev.getType();
        Object data = ev.getData();
        Integer key = new Integer(ev.getType());
        // Keys are Integers parsed from the mapping's string ids, so a mapping key "12" handles
        // events whose type is 12.
        MethodDefinition def = (MethodDefinition) methodDefinitions
                .get(key);
        // Returning the event unchanged means it was not handled, while a completed invocation
        // returns null.
        if (def == null) {
            log.warn(new StringBuffer(
                    "can't find method definition for :").append(ev)
                    .toString());
            return ev;
        }
        Object obj = def.getObject();
        // Identity check: an event whose source is the target object itself is not delivered back
        // to it, so a target that posts events does not call itself.
        if (ev.getSource() == obj) {
            if(log.isInfoEnabled()) {
                log.info(new StringBuffer("ignore event from self: ").append(ev).toString());
            }
            return ev;
        }
        Method md = def.getMethod();
        String[] paraNames = def.getParaNames();
        try {
            // A null name array means the mapping had no parameters map, so the method was
            // resolved with no parameter types and takes no arguments.
            if (paraNames == null) {
                md.invoke(obj, null);
            } else {
                if (paraNames.length == 1) {
                    // With one parameter, the whole event data becomes the single argument,
                    // whatever its configured name. Because data's static type is Object, it is
                    // wrapped in a one-element argument array.
                    md.invoke(obj, data);
                } else {
                    // For several parameters, the data is cast to a Map and each argument is
                    // fetched by its name, so a missing key passes null. With an empty parameters
                    // map, the loop never casts the data.
                    Object[] paras = new Object[paraNames.length];
                    Class[] paraTypes = md.getParameterTypes();
                    for (int i = 0; i < paras.length; i++) {
                        paras[i] = ((Map) data).get(paraNames[i]);
                    }
                    md.invoke(obj, paras);
                    return null;
                }
                
            }
        } catch (IllegalArgumentException e) {
            log.error("", e);
            throw new PeRuntimeException("invalid RPC call", e);
        } catch (IllegalAccessException e) {
            log.error("", e);
            throw new PeRuntimeException("invalid RPC call", e);
        } catch (InvocationTargetException e) {
            log.error("", e);
            throw new PeRuntimeException("invalid RPC call", e);
        }
        return null;
    }

    @SuppressWarnings("unused")
	private Object convertValue(Class expectedClass, Object value) {
        // Null passes through. Map and Collection expected types keep the value as is, and every
        // other type goes to Converters.convert.
        if(value == null) {
            return null;
        }
        if(mapClass== null ) {
            try {
                mapClass = Class.forName("java.util.Map");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        if(!mapClass.isAssignableFrom(expectedClass)) {
            
            if(collectionClass== null ) {
                try {
                    collectionClass = Class.forName("java.util.Collection");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
                
            if(!collectionClass.isAssignableFrom(expectedClass)) {
                return Converters.convert(expectedClass, value);
                    
            } 
        } 
        return value;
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
        // Splits on commas and spaces and drops duplicates, so "a, b,a" becomes the two tokens a
        // and b in HashSet order. A non-String id throws ClassCastException.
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

    protected void refresh() {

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

    /**
     * @param methodMappings
     *            the methodMappings to set
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public void setMapping(Map methodMappings) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
        // A null mapping leaves an empty table, so every later event reaches the
        // missing-definition warning in post.
        if(methodMappings == null) {
            this.methodDefinitions = new ConcurrentReaderHashMap(11);
            return;
        }
        methodDefinitions = new ConcurrentReaderHashMap(methodMappings.size());
        Iterator i = methodMappings.keySet().iterator();
        while(i.hasNext()) {
            String id = (String)i.next();
            Map m = (Map)methodMappings.get(id);

            Object object = m.get("object");
            
            // Entries whose object is a Mock are left out of the table, so events of their type go
            // unhandled.
            if(object instanceof Mock) {
                continue;
            }
            
            String methodName = (String) m.get("method");

            Object obj = m.get("parameters");

            Class[] paraTypes = (Class[]) null;
            String[] paraNames = (String[]) null;
            // Names and types are filled in the same loop, so index p pairs each name with its
            // class. The map's iteration order fixes the argument order that post uses.
            if (obj instanceof Map) {
                Map paras = (Map) obj;
                paraTypes = new Class[paras.size()];
                paraNames = new String[paras.size()];
                Iterator j = paras.keySet().iterator();
                int p = 0;
                while (j.hasNext()) {
                    paraNames[p] = (String) j.next();
                    String className = (String)paras.get(paraNames[p]);
                    paraTypes[p] = Class.forName(className);
                    p++;
                }
            }
            // A null type array selects the public no-argument method. A missing method or class
            // aborts the rest of the mapping with a checked exception and leaves only the entries
            // already put in the new table.
            Method md = object.getClass().getMethod(methodName, paraTypes);
            MethodDefinition def = new MethodDefinition();
            def.setObject(object);
            def.setMethod(md);
            def.setParaNames(paraNames);
            methodDefinitions.put(new Integer(id), def);
        }
    }

}
