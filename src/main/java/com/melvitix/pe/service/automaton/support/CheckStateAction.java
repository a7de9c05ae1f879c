/*
 * Guards a transition or state entry by querying related records through the EventQueue and
 * throwing ValidationRuntimeException when the outcome does not match what is required. An
 * optional condition decides whether the check applies at all; when it is false, the check passes.
 * The query targets the state itself, its parent, or a named automaton. count selects a list query
 * or a single-object query. exist selects whether finding nothing or finding something is the
 * error. check either returns true or throws, and entry calls it.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Condition;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckStateAction implements Condition, EntryAction {

    private String condition;

    private Expr expr = new OgnlExpr();

    private String automatonId;

    /**
     * Passed through unchanged to the queue's query methods.
     */
    private boolean newFlag = true;

    /**
     * When true, at least one result is required. When false, any result is an error.
     */
    private boolean exist = true;

    /**
     * When true, queryForList is used; when false, queryForObject.
     */
    private boolean count = true;

    private String queryCondition;

    private String resultKeyName;

    private String message;

    /**
     * Chooses whether the query parameters come from the event data or from the target state's
     * data. Either one must be a Map.
     */
    private boolean dataFromEvent = true;

    protected Log   log    = LogFactory.getLog(this.getClass());

    public boolean check(Event event, State fromState, State toState, EventQueue evtQueue, Context context) {
        Map paramMap = (Map) event.getData();

        Map stateMap = (Map) toState.getData();
        if (stateMap == null)
            stateMap = new HashMap();
        if (this.condition != null) {
            // A false condition skips the query and reports success, so the transition is not
            // blocked.
            if (!((Boolean) expr.getValue(this.condition, paramMap, stateMap)).booleanValue()) {
                if (log.isDebugEnabled()) {
                    this.log.debug("condition return false");
                }
                return true;
            }
        }
        // the target is the state itself, its parent (".."), or a configured automaton id
        Object autoId = null;
        if (this.automatonId == null)
            autoId = toState;
        else if (this.automatonId.endsWith("..")) {
            autoId = toState.getParent();
        } else
            autoId = this.automatonId;
        if (count) {
            List list = evtQueue.queryForList(fromState, toState, autoId,
                (Map) (this.dataFromEvent ? event.getData() : toState.getData()), this.newFlag,
                this.queryCondition, this.resultKeyName);
            if (log.isDebugEnabled()) {
                this.log.debug(new StringBuffer(" result: ").append(list).toString());
            }

            // An empty list throws with no arguments. With exist off, a non-empty list throws with
            // its elements as the message arguments.
            if (this.exist) {
                if (list.size() == 0) {
                    throw new ValidationRuntimeException(this.message);
                }
            } else if (list.size() > 0)
                throw new ValidationRuntimeException(this.message, list.toArray());
        } else {
            Object obj = evtQueue.queryForObject(fromState, toState, autoId,
                (Map) (this.dataFromEvent ? event.getData() : toState.getData()), this.newFlag,
                this.queryCondition, this.resultKeyName);
            if (log.isDebugEnabled()) {
                this.log.debug(new StringBuffer(" result: ").append(obj).toString());
            }

            // A null object counts as not found. With exist off, a found object is passed as the
            // single message argument.
            if (this.exist) {
                if (obj == null) {
                    throw new ValidationRuntimeException(this.message);
                }
            } else if (obj != null)
                throw new ValidationRuntimeException(this.message, new Object[] { obj });
        }
        return true;
    }

    /**
     * Runs the same check on entry, so a failed query throws from check itself.
     */
    public void entry(Event event, State fromState, State toState, EventQueue evtQueue, Context context) {
        if (!check(event, fromState, toState, evtQueue, context))
            throw new ValidationRuntimeException("sm.support.cannot_pass_check");
    }

    /**
     * @param resultKeyName the resultKeyName to set
     */
    public void setResultKeyName(String resultKeyName) {
        this.resultKeyName = resultKeyName;
    }

    /**
     * @param automatonId
     *            the automatonId to set
     */
    public void setAutomatonId(String automatonId) {
        this.automatonId = automatonId;
    }

    /**
     * @param condition
     *            the condition to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(boolean count) {
        this.count = count;
    }

    /**
     * @param dataFromEvent
     *            the dataFromEvent to set
     */
    public void setDataFromEvent(boolean dataFromEvent) {
        this.dataFromEvent = dataFromEvent;
    }

    /**
     * @param exist
     *            the exist to set
     */
    public void setExist(boolean exist) {
        this.exist = exist;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param newFlag
     *            the newFlag to set
     */
    public void setNewFlag(boolean newFlag) {
        this.newFlag = newFlag;
    }

    /**
     * @param queryCondition
     *            the queryCondition to set
     */
    public void setQueryCondition(String queryCondition) {
        this.queryCondition = queryCondition;
    }

}
