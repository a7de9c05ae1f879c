/*
 * Filters automaton events for a page-loading step. An event passes only when its action equals
 * the configured action name, the inherited check accepts it, the target state's name is in the
 * optional state list, and its source is in the optional inherited source set. When it passes,
 * doFilter runs the inherited internal step and returns true; any rejection returns false without
 * reaching that step.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventFilter;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageLoaderEventFilter extends AbstractPageLoaderAction
    implements EventFilter {
  /**
   * Action name the event must carry, compared with equals so case matters; defaults to
   * "LoadPage".
   */
  private String actionName = "LoadPage";
  /**
   * When null, every target state passes; otherwise the value of targetState.getState() must be
   * contained in this list.
   */
  private List stateList;

  private Log log = LogFactory.getLog(this.getClass());

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   * @return boolean
   */
  public boolean doFilter(Event event, State lastState, State targetState,
      EventQueue queue, Context context) {
    if (event.getAction().equals(actionName)) {
      if (!check(event, targetState)) {
        return false;
      }else {
        if(stateList != null){
          if(!stateList.contains(targetState.getState())){
            return false;
          }
        }
        // The source is tested against the inherited eventSource collection only when that
        // collection is set; a null collection lets any source through.
        Object source = event.getSource();
        if(eventSource != null){
            // 如果事件源不存在，则返回false
          if(!eventSource.contains(source)){

            return false;
          }
        }
      }
      // Reached only after every configured test has passed.
      internal(event, lastState, targetState, queue, context);
      return true;
    }
    else {
      return false;
    }
  }

  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  public void setStateList(List stateList) {
    this.stateList = stateList;
  }
}
