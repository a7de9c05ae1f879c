/*
 * Base for automaton actions that delete records with one configured SQL statement, run through
 * getSqlMap() with the state's data as a Map parameter. Subclasses call delete(), which does
 * nothing when check(event, state) is false. A SQL failure is logged and rethrown as a
 * ValidationRuntimeException whose arguments are "automaton." plus the automaton id and the key
 * value.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

public abstract class AbstractActionForDelete extends AbstractConditionAction {
    private String sql;

    /**
     * When true, the affected row count must equal count or the delete is rejected.
     */
    private boolean checkResult = false;

    private int count = 1;

    private String message = "sm.support.invalid_delete_count";
    
    private String keyName;

    protected void delete(Event event, State root, State state, EventQueue queue,
            Context context) {

        if (!check(event, state))
            return;

        Map data = (Map)state.getData();
        // Without keyName the message argument stays an empty string.
        Object key = "";
        if (keyName != null)
            key = data.get(keyName);

        int result = 0;
        try {
        result = this.getSqlMap().delete(sql, data);
        } catch (Exception e) {
            log.error(message, e);
            throw new ValidationRuntimeException(message, new Object[] {
            "automaton." + state.getAutomatonId(), key});
        }
        // The row count is appended as a third message argument, e.g. deleting 0 rows with count 1
        // throws with arguments [automaton.X, key, 0].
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
