/*
 * Copies event data into the target state's data map, both on state entry and on transitions,
 * since exec delegates to entry. An optional OGNL condition over event and state data can skip the
 * copy. An explicit key list takes precedence; otherwise an excluded-key set filters the event
 * entries; otherwise every entry is copied. Copied values overwrite state values with the same
 * keys.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 保存事件数据到状态中
 *
 */
public class SaveEventData implements EntryAction, TransitionAction {
  /**
   * Listed keys missing from the event are stored with a null value.
   */
  private List keyList;
  /**
   * Consulted only when keyList is null; keys found here are not copied.
   */
  private Set excludedSet;
  private String condition;
  private Expr expr = new OgnlExpr();

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   */
  public void entry(Event event, State lastState, State targetState,
                    EventQueue queue, Context context) {
    Map eventData = (Map)event.getData();
    Map stateData = (Map)targetState.getData();

    // A state without data gets a new map attached through UpdatableState, so in that case the
    // target state must implement that interface.
    if(stateData == null) {
      stateData = new HashMap();
      ((UpdatableState)targetState).setData(stateData);
    }

    // The condition is evaluated after the map is attached, so even a skipped copy leaves the
    // state with a data map.
    if(condition!=null){
      if(!((Boolean)expr.getValue(condition, eventData,stateData)).booleanValue()){
        return;
      }
    }

    if (keyList != null) {
      for (int i = 0; i < keyList.size(); i++) {
        stateData.put(keyList.get(i), eventData.get(keyList.get(i)));
      }
    }
    else if (this.excludedSet != null){
      Iterator itr = eventData.entrySet().iterator();
      while(itr.hasNext()){
        Map.Entry entry = (Map.Entry)itr.next();
        // 添加过滤条件，过滤掉excludedSet中的数据
        if(!this.excludedSet.contains(entry.getKey())){
          stateData.put(entry.getKey(), entry.getValue());
        }
      }
    }
    else{
      // Copies every event entry, replacing state values that share a key.
      stateData.putAll(eventData);
    }
  }

  public void setKeyList(List keyList) {
    this.keyList = keyList;
  }

  /**
   *
   * @param condition String
   */
  public void setCondition(String condition) {
    this.condition = condition;
  }

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   */
  public void exec(Event event, State lastState, State targetState,
                   EventQueue queue, Context context) {
    entry(event,lastState,targetState,queue, context);
  }

  public void setExcludedSet(Set excludedSet) {
    this.excludedSet = excludedSet;
  }
}
