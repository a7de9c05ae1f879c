/*
 * Handles events whose action equals actionName, optionally only when the target state's name is
 * in stateList. It copies the event data into a parameter map, lets a ParamsLoader replace it, and
 * asks the event queue for a list or a single object according to queryList. automatonId, newFlag,
 * condition and resultMap are passed to that query unchanged. The result goes to a FormatterEx if
 * one is set; otherwise it is stored in the context or put into the event data under
 * resultKeyName. doFilter returns false in every branch.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SavedArrayList;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventContext;
import com.melvitix.pe.service.automaton.EventFilter;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageDataLoaderEventFilter implements EventFilter {

	/**
	 * Default action that triggers loading.
	 */
	private String actionName = "LoadPage";

	private FormatterEx formatterEx;

	/**
	 * Null matches every target state; otherwise to.getState() is tested with contains.
	 */
	private List stateList;

	protected Log log = LogFactory.getLog(getClass());

	private String condition;

	private Object resultMap;

	/**
	 * Chooses queryForList with list formatting when true, and queryForObject with map formatting
	 * when false.
	 */
	private boolean queryList = false;

	/**
	 * When true, results go into the triggering event's data map instead of the context.
	 */
	private boolean resultToEvent = false;

	private String resultKeyName;

	private String automatonId;

	private boolean newFlag = true;

	/**
	 * Wraps list results in SavedArrayList before storing them in the context; it is ignored for
	 * single-object results and when resultToEvent is set.
	 */
	private boolean autoSave = true;

	private ParamsLoader paramsLoader;

	/* (non-Javadoc)
	 * @see com.melvitix.pe.service.automaton.EventFilter#doFilter(com.melvitix.pe.service.automaton.Event, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.EventQueue, com.melvitix.pe.core.Context)
	 */
	public boolean doFilter(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		// The event's action is the receiver of equals, so the action must be non-null.
		if (event.getAction().equals(actionName)) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("process event:").append(event)
						.toString());
			}
			if (stateList != null) {
				if (!stateList.contains(to.getState())) {
					return false;
				}
			}
			internal(event, from, to, eventQueue, context);

			// False is returned after loading as well as when skipping, so loading is purely a
			// side effect and never changes the filter's result.
			return false;
		} else {
			return false;
		}
	}

	/** 自动加载 */
	protected void internal(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		EventContext eventContext = new EventContext(event, from, to,
				eventQueue);

		// The event data must be a Map; copying it keeps the ParamsLoader and the query from
		// altering the event's own map.
		Map param = new HashMap((Map) event.getData());
		if (paramsLoader != null) {
			// The loader's return value replaces the copy, so a loader may build a new map rather
			// than edit the one passed in.
			param = (Map) paramsLoader.initParams(eventContext, context, param);
		}

		if (queryList) {
			formatForListState(context, to, eventQueue.queryForList(from, to,
					automatonId, param, newFlag, condition, resultMap),
					eventContext);
		} else {
			formatForMapState(context, to, eventQueue.queryForObject(from, to,
					automatonId, param, newFlag, condition, resultMap),
					eventContext);
		}
	}

	/**
	 * 对查询出来的结果目标进程处理
	 * 
	 * @param context
	 *            上下文对象
	 * @param toState
	 *            目标状态
	 * @param retValue
	 *            查询结果
	 * @param eventContext
	 *            事件上下文
	 */
	protected void formatForListState(Context context, State toState,
			Object retValue, EventContext eventContext) {
		// A FormatterEx takes over entirely, so resultKeyName, resultToEvent and autoSave are not
		// applied.
		if (formatterEx != null) {
			formatterEx.format(context, toState, retValue, eventContext);
		} else {
			if (retValue != null) {
				// List results require a key: with queryList on, resultKeyName null and a non-null
				// result, a PeRuntimeException is thrown.
				if (resultKeyName == null) {
					throw new PeRuntimeException("set_resultKeyName_for_list_result");
				}
				if (resultToEvent) {
					((Map) eventContext.getEvent().getData()).put(resultKeyName,
							retValue);
				} else {
					if (autoSave) {
						// Assumes the query returned a List, since the cast precedes the wrap.
						context.setData(resultKeyName, new SavedArrayList(
								(List) retValue));
					} else {
						context.setData(resultKeyName, retValue);
					}
				}
			}
		}
	}

	/**
	 * 对查询出来的结果目标进程处理
	 * 
	 * @param context
	 *            上下文对象
	 * @param toState
	 *            目标状态
	 * @param retValue
	 *            查询结果
	 * @param eventContext
	 *            事件上下文
	 */
	protected void formatForMapState(Context context, State toState,
			Object retValue, EventContext eventContext) {
		if (formatterEx != null) {
			formatterEx.format(context, toState, retValue, eventContext);
		} else {
			// A null result leaves both the context and the event data untouched.
			if (retValue != null) {
				if (resultKeyName == null) {
					if (retValue instanceof Map) {
						// Without a key, a Map result is handed whole to setDataMap, and any other
						// type is an error.
						context.setDataMap((Map) retValue);
					} else {
						throw new PeRuntimeException("set_resultKeyName_for_nonMap_result");
					}
				} else {
					// This branch is reached only with a key set, so resultToEvent has no effect
					// for keyless map results.
					if (resultToEvent) {
						((Map) eventContext.getEvent().getData()).put(
								resultKeyName, retValue);
					} else {
						context.setData(resultKeyName, retValue);
					}
				}
			}
		}
	}

	//====================================================================
	//  Setter methods
	//====================================================================

	/**
	 * @param actionName
	 *            the actionName to set
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * @param stateList
	 *            the stateList to set
	 */
	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	/**
	 * @param condition
	 *            the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * @param resultMap
	 *            the resultMap to set
	 */
	public void setResultMap(Object resultMap) {
		this.resultMap = resultMap;
	}

	/**
	 * @param queryList
	 *            the queryList to set
	 */
	public void setQueryList(boolean queryList) {
		this.queryList = queryList;
	}

	/**
	 * @param automatonId
	 *            the automatonId to set
	 */
	public void setAutomatonId(String automatonId) {
		this.automatonId = automatonId;
	}

	/**
	 * @param newFlag
	 *            the newFlag to set
	 */
	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	/**
	 * @param resultKeyName
	 *            the resultKeyName to set
	 */
	public void setResultKeyName(String resultKeyName) {
		this.resultKeyName = resultKeyName;
	}

	/**
	 * @param resultToEvent
	 *            the resultToEvent to set
	 */
	public void setResultToEvent(boolean resultToEvent) {
		this.resultToEvent = resultToEvent;
	}

	/**
	 * @param autoSave
	 *            the autoSave to set
	 */
	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	/**
	 * @param formatterEx
	 *            the formatterEx to set
	 */
	public void setFormatterEx(FormatterEx formatterEx) {
		this.formatterEx = formatterEx;
	}

	/**
	 * @param paramsLoader
	 *            the paramsLoader to set
	 */
	public void setParamsLoader(ParamsLoader paramsLoader) {
		this.paramsLoader = paramsLoader;
	}
}
