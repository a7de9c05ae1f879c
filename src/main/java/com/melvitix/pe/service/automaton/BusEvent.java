/*
 * An Event for bus traffic: it prefixes the action key with "bus." and adds the flags propagate,
 * transaction and newCreate. The shorter constructors default to an ignorable event, and the
 * five-argument one also defaults to non-transactional.
 */
package com.melvitix.pe.service.automaton;

public class BusEvent extends Event {
    
    private boolean propagate;
    private boolean transaction;
    /**
     * Starts true for every new instance; only setNewCreate changes it.
     */
    private boolean newCreate = true;
    
    public BusEvent(
        Object source, Object target, String key,
        Object data, boolean propagate,
        boolean transaction, boolean ignorable
    ) {
        // A key "update" becomes the action "bus.update". The Event constructor used here rejects
        // a null target.
        super(source, target, "bus." + key, data, ignorable);
        this.propagate = propagate;
        this.transaction = transaction;
    }
    
    public BusEvent(
        Object source, Object target, 
        String key, Object data, boolean propagate
    ) {
        this(source, target, key, data, propagate, false, true);
    }
    
    public BusEvent(
        Object source, Object target, String key, 
        Object data, boolean propagate, boolean transaction
    ) {
        this(source, target, key, data, propagate, transaction, true);
    }
    
    public boolean isPropagate() {
        return propagate;
    }
    
    public boolean isTransaction() {
        return transaction;
    }

    public boolean isNewCreate() {
        return newCreate;
    }

    public void setNewCreate(boolean newCreate) {
        this.newCreate = newCreate;
    }
    
}
