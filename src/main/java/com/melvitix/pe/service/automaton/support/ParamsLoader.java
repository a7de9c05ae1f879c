/*
 * Declares a single hook that takes incoming params, an event context and a shared context, and
 * returns the parameters to use.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EventContext;

/**
 * 根据不同的状态动态加载参数.对于select中的参数动态改变的情况比较有用.
 * ParamsLoaderChain
 * 
 * 
 */
public interface ParamsLoader {
	public Object initParams(EventContext ec, Context context, Object params);
}
