package com.melvitix.pe.service.event.support;

import com.melvitix.pe.service.event.EventObject;

/** 
 * 	<b>Description: </b>
 *  <li>Event carrying a source, a target, a type and data.</li>
 *  <li>This class extends EventObject.</li>
 */
public class EventImpl extends EventObject {
    
    
    private Object target;
    
    private int type;
    
    private Object data;
    
    public EventImpl(Object source, Object target, int type, Object data) {
        super(source);
        this.target = target;
        this.type = type;
        this.data = data;
    }

    /**
     * @return the target
     */
    public Object getTarget() {
        return target;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the data
     */
    public Object getData() {
        return data;
    }
    
    /**
     * Joins source, target, type and data with commas. For example source A, target B, type 5 and
     * data x give "EventImpl:A,B,5,x"; null parts print as null.
     */
    public String toString() {
        return new StringBuffer("EventImpl:").append(getSource()).
        	append(",").append(target).append(",").append(type).
        	append(",").append(data).toString();
    }
}
