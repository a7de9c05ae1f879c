/*
 * Base for automaton actions that update records with one configured SQL statement through
 * getSqlMap(), using the state's data as the parameter. Subclasses call update(), which returns
 * without doing anything when check(event, state) is false. SQL errors are logged and rethrown as
 * a ValidationRuntimeException with the message key, "automaton." plus the automaton id, and the
 * keyName value. When checkResult is set, a row count other than count throws the same exception
 * with the count added.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

public abstract class AbstractActionForUpdate extends AbstractConditionAction {

    private String sql;

    private boolean checkResult = false;

    private int count = 1;

    private String message = "sm.support.invalid_update_count";
    
    private String keyName;

    protected void update(Event event, State root, State state, EventQueue queue,
            Context context) {
        if (!check(event, state))
            return;

        // The data must be a Map here even though the update itself receives it uncast.
        Map data = (Map)state.getData();
        Object key = "";
        if (keyName != null)
            key = data.get(keyName);

        int result = 0;
        try {
            result = this.getSqlMap().update(sql, state.getData());
        } catch (Exception e) {
            log.error(message, e);
            throw new ValidationRuntimeException(message, new Object[] {
            "automaton." + state.getAutomatonId(), key});
        }
        // Example: count 1 and an update touching 0 rows throws with arguments [automaton.X, key,
        // 0].
        if (checkResult && result != count)
            throw new ValidationRuntimeException(message, new Object[] {
                    "automaton." + state.getAutomatonId(), key, new Integer(result) });
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setCheckResult(boolean checkResult) {
        this.checkResult = checkResult;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

}
