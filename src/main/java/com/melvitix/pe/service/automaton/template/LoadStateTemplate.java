/*
 * Extends the automaton template so that, before saving, the state reached by dispatch is turned
 * into page data. When an action named action is configured, it receives that state as the context
 * variable and its init loads the data. Otherwise a ListState's children become a list of their
 * data maps under List, and any other state's data map replaces the context data map. Saving then
 * proceeds as in the parent.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.stategroup.ListState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class LoadStateTemplate extends AutomataTemplate {


  protected void saveState(Context context, State rootState, State finalRootState,
                           int lastRecordState)
      throws PeException {
    // Page data is prepared before persistence, so a failure here stops the save.
    processTargetState(context, rootState, finalRootState);
    super.saveState(context, rootState, finalRootState, lastRecordState);
  }
  protected void  processTargetState(Context context, State rootState, State finalRootState) throws PeException{
    if (finalRootState == null) {
      throw new PeRuntimeException("lastTargetState_is_null");
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer("lastTargetState: ").append(finalRootState).
                  toString());
      }
      PageLoader action = (PageLoader) this.getAction("action", context);
      if(action != null) {
        context.setVariable(finalRootState);
        action.init(context);
      }else {
        // For list states, each child's own data map receives its state name under _state, so the
        // key stays on the child.
        if(finalRootState instanceof ListState){
          List children = finalRootState.getChildren();
          List returnList = new ArrayList(children.size());
          for(int i = 0; i < children.size(); i ++){
            State currentState = (State)children.get(i);
            Map currentStateData = (Map)currentState.getData();
            currentStateData.put("_state",currentState.getState());
            returnList.add(currentStateData);
          }
          context.setData("List", returnList);
        }else {
          // The state's data map becomes the context data map, which the parent save then uses as
          // SQL parameters.
          context.setDataMap((Map) finalRootState.getData());
        }
      }
    }

  }
}
