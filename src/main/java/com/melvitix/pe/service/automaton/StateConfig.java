/*
 * Configures one state of an automaton: entry runs the optional entry action and may copy the
 * event data onto the state, and notify picks the Transition keyed by the event's action. The halt
 * and release flags are only stored here and exposed through isHalt and isRelease. The Spring bean
 * name is recorded through setBeanName.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

import org.springframework.beans.factory.BeanNameAware;

/**
 * 状态配置的共性.
 */
public class StateConfig implements BeanNameAware {
    private EntryAction                 entryAction;
    private Map                         transitions;
    private String                      beanName;
    /**
     * Neither flag changes entry or notify; they are read only through their getters.
     */
    private boolean                     halt     = false;
    private boolean                     release  = false;
    private boolean                     keepEventData  = false;

    public StateConfig() {
    }

    public void setTransitions(Map transitions) {
        this.transitions = transitions;
    }

    public void setBeanName(String name) {
        this.beanName = name;
    }
    
    public void entry(Event event, State state, State rawState, EventQueue queue, Context context) {
        if (this.entryAction != null) {
            this.entryAction.entry(event, state, rawState, queue, context);
        }
        // After the entry action runs, this copies the event's data onto the raw state, which must
        // be an UpdatableState or the cast fails.
        if (keepEventData) {
            ((UpdatableState) rawState).setData(event.getData());
        }
    }    
    
    /**
     * Sets the entryAction.
     * 
     * @param entryAction
     *                The entryAction to set
     */
    public void setEntryAction(EntryAction entryAction) {
        this.entryAction = entryAction;
    }

    /**
     * 通知实例.
     * 
     * @param event
     *                Event类实例
     * @param state
     *                State类实例_
     * @param rawState
     *                State类实例_
     * @param queue
     *                状态队列
     * @return boolean
     */
    public boolean notify(Event event, State state, State rawState, EventQueue queue, Context context) {
        boolean goNext = false;
        // A state without a transition map rejects every event, ignorable or not.
        if (this.transitions == null) {
                throw new ValidationRuntimeException("sm.no_transitions_defined", new Object[] { rawState.getAutomatonId(), event.getAction(), rawState.getState()});
        }
        // Returns true only when the matching transition moved the raw state to a next state; a
        // failed condition or a transition with no next state leaves the result false.
        Transition transition = (Transition) this.transitions.get(event.getAction());
        if (transition != null) {
            goNext = transition.transit(event, state, rawState, queue, context);
        } else { // 不能处理的事件
            // An action with no transition is skipped when the event is ignorable and returns
            // false; otherwise it throws ValidationRuntimeException naming the automaton, the
            // action and the current state.
            if (!event.isIgnorable()) { // 不忽略改事件
                throw new ValidationRuntimeException("sm.unacceptable_event_type", new Object[] { rawState.getAutomatonId(), event.getAction(), rawState.getState() });
            } else { // 忽略改事件
                // nothing to do
            }
        }
        return goNext;
    }
    
    public boolean isRelease() {
        return release;
    }
    
    public void setRelease(boolean release) {
        this.release = release;
    }
    
    public void setKeepEventData(boolean keepEventData) {
        this.keepEventData = keepEventData;
    }
    
    public boolean isHalt() {
        return halt;
    }
    
    public void setHalt(boolean halt) {
        this.halt = halt;
    }

}
