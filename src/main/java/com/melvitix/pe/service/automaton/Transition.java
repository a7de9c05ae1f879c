package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

/**
 * 转换.
 */
public class Transition {
    private String            nextState;
    private Condition         condition;
    private TransitionAction  afterAction;

    public Transition() {
        super();
    }
    
    /**
     * 转换动作, 在event的执行中的作用.
     */
    public boolean transit(Event e, State state, State currentState, EventQueue queue, Context context) {
        // A null condition always passes. afterAction runs before the state change, and it runs
        // even when no next state is configured. The result is true only when a non-empty
        // nextState was written. currentState must then be an UpdatableState.
        boolean ret = false;
        if (this.condition == null || this.condition.check(e, state, currentState, queue, context)) {
            if (this.afterAction != null) {
                this.afterAction.exec(e, state, currentState, queue, context);
            }
            if (this.nextState != null && this.nextState.length() > 0) {
                ((UpdatableState) currentState).setState(this.nextState);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sets the condition.
     * 
     * @param condition
     *                The condition to set
     */
    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Sets the nextState.
     * 
     * @param nextState
     *                The nextState to set
     */
    public void setNextState(String nextState) {
        this.nextState = nextState;
    }

    /**
     * Sets the afterAction.
     * 
     * @param afterAction
     *                The afterAction to set
     */
    public void setAfterAction(TransitionAction afterAction) {
        this.afterAction = afterAction;
    }

}
