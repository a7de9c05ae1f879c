/*
 * Base for service actions that run only when an optional condition expression, evaluated with the
 * event's data and the target state's data, is true.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.action.support.AbstractServiceAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConditionAction extends
		AbstractServiceAction {
	private String condition;
	private Expr expr = new OgnlExpr();
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Returns true when no condition is set. Otherwise the event data must be a Map, a missing
	 * state data map is replaced by an empty one, and the expression must yield a Boolean; a null
	 * result or a result of another type throws instead of returning false.
	 */
	protected boolean check(Event event, State toState) {
		if (this.condition != null) {
			Map paramMap = (Map) event.getData();

			Map stateMap = (Map) toState.getData();
			if (stateMap == null)
				stateMap = new HashMap();

			if (!((Boolean) expr.getValue(this.condition, paramMap, stateMap)).booleanValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param condition
	 *            the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

}
