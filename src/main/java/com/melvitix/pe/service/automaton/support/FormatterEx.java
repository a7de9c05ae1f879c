/*
 * Has the same callback shape as Formatter, plus an extra EventContext argument.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EventContext;
import com.melvitix.pe.service.automaton.State;

/**
 * 如果根据不同的请求状态进行格式化,那么实现该接口并使用PageDataLoaderEventFilter
 * 
 * 
 */
public interface FormatterEx {
	/**
	 * The method returns nothing, so any formatting has to act on the passed objects.
	 */
	public void format(Context context, State st, Object result, EventContext eventContext);
}
