/*
 * Base for automaton actions that insert the state's data with one configured SQL statement
 * through getSqlMap(). Subclasses call insert(), which does nothing when check(event, state) is
 * false. With checkException on (the default), any insert failure is logged and turned into a
 * ValidationRuntimeException carrying the message key, "automaton." plus the automaton id, and the
 * keyName value. With it off, the data is passed uncast and exceptions propagate unchanged.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

public abstract class AbstractActionForInsert extends AbstractConditionAction {

    private String sql;

    private boolean checkException = true;
    
    private String keyName;

    private String message = "sm.support.invalid_insert";

    protected void insert(Event event, State root, State state, EventQueue queue,
            Context context) {
        if (!check(event, state))
            return;

        // Only this branch casts the data to Map, since it may need to read the key for the
        // message.
        if (checkException) {
            
            Map data = (Map)state.getData();
            try {
                this.getSqlMap().insert(sql, data);
            } catch (Exception e) {
                log.error(message, e);
                // The key is looked up only after a failure; it stays empty when keyName is unset.
                Object key = "";
                if (keyName != null)
                    key = data.get(keyName);
                
                throw new ValidationRuntimeException(message, new Object[] {
                                "automaton." + state.getAutomatonId(), key });
            }
        } else {
            this.getSqlMap().insert(sql, state.getData());
        }
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCheckException(boolean checkException) {
        this.checkException = checkException;
    }
    
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
}
