/*
 * Records a history entry for each transition, built from selected context fields plus the event
 * action, the current time and the new state name. By default the entry is added to the target
 * state; with toRoot it goes to the last state and also carries the target state's automaton id.
 * prepare builds the initial map, and an overriding version that returns null suppresses the
 * entry.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionLogger;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleTransitionLogger implements TransitionLogger {
  /**
   * Names of context data fields copied into every history entry; null means none are copied.
   */
  private List fieldList;
  /**
   * 状态向根状态追加历史记录
   */
  private boolean toRoot = false;

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   */
  public void log(Event event, State lastState, State targetState,
                  EventQueue queue, Context context) {
    Map history = prepare(context, event);
    if(history == null){
      return;
    }
    history.put("_action", event.getAction());
    // The underscore-prefixed keys are written after prepare, so they overwrite any copied field
    // with the same name.
    history.put("_timestamp", new Timestamp(System.currentTimeMillis()));
    history.put("_newstate", targetState.getState());
    if(toRoot){
      // Records which automaton produced the entry, since it is stored on a different state.
      history.put("_automaton", targetState.getAutomatonId());
      lastState.addHistory(history);
    }else{
      targetState.addHistory(history);
    }
  }
  protected Map prepare(Context context, Event event){
    Map history = new HashMap();
    // 拷贝模板中指定的字段值到Map中
    for(int i = 0; fieldList != null && i < fieldList.size(); i++){
      String field = (String)fieldList.get(i);
      history.put(field, context.getData(field));
    }
    return history;
  }

  public void setFieldList(List fieldList) {
    this.fieldList = fieldList;
  }

  public void setToRoot(boolean toRoot) {
    this.toRoot = toRoot;
  }
}
