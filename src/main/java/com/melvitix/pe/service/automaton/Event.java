/*
 * An automaton event: an action name with a data payload, a source, a target, an ignorable flag
 * and an integer type. The public constructors demand a non-null target. The protected one builds
 * target-less internal events, such as the Load event Automaton creates. Automaton.run skips the
 * event filter for events whose target is null.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.event.EventObject;

public class Event extends EventObject {
    
    public static final String SOURCE_USER = "user";
    public static final String SOURCE_ENTRYACTION = "entryaction";
    public static final String SOURCE_THIS = "this";
    
    public static final String TARGET_ALL = "all";
    
    private String action;
    private Object data;
    private Object target;
    private boolean ignorable;
    private int type;
    
    /**
     * Example output: Event(source=user,target=all,action=save,ignorable=false,data=null.
     */
    public String toString() {
        
        return new StringBuffer()
            .append("Event(source=")
            .append(source)
            .append(",target=")
            .append(target)
            .append(",action=")
            .append(action)
            .append(",ignorable=")
            .append(ignorable)
            .append(",data=")
            .append(data)
            .toString();
    }
    
    public Event(
        Object source, Object target,
        String action, Object data, 
        boolean ignorable, int type
    ) {
        
        super(source);
        
        // A null target is rejected with invalid_target, so only the protected constructor
        // produces target-less events.
        if(target != null) {
            this.target = target;
        }
        else {
            throw new PeRuntimeException("invalid_target");
        }
        
        this.action = action;
        this.data = data;
        this.ignorable = ignorable;
        this.type = type;
    }
    
    public Event(
        Object source,
        Object target,
        String action,
        Object data
    ) {
        // Defaults to not ignorable and type 0; the other public shorthands fill in the same
        // defaults for whichever of the two they omit.
        this(source, target, action, data, false, 0);
    }
    
    public Event(
        Object source,
        Object target,
        String action,
        Object data,
        int type
    ) {
        this(source, target, action, data, false, type);
    }
    
    public Event(
        Object source,
        Object target,
        String action,
        Object data,
        boolean ignorable
    ) {
        this(source, target, action, data, ignorable, 0);
    }
    
    // internal events carry no target
    protected Event(
        Object source,
        String action,
        Object data,
        int type
    ) {
        
        super(source);
        
        this.target = null;
        this.action = action;
        this.data = data;
        // Internal events are never ignorable.
        this.ignorable = false;
        this.type = type;
    }
    
    public String getAction() {
        return action;
    }
    
    public Object getData() {
        return data;
    }
    
    public Object getTarget() {
        return target;
    }

    public boolean isIgnorable() {
        return ignorable;
    }

    public int getType() {
        return type;
    }
}
