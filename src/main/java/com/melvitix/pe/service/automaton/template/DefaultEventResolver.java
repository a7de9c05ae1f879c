/*
 * Turns a request into exactly one user event for the automaton named in the transaction
 * configuration. The settings must define automaton and a comma-separated allowedEvents list, or
 * PeRuntimeException is thrown. With usingEventId, the _EventId data value must equal one of the
 * listed names; otherwise the first listed name that has a non-null data value becomes the event.
 * The event carries the full context data map.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultEventResolver implements Action,EventResolver {

  /**
   * Chooses between explicit _EventId matching and detection by the presence of a data field.
   */
  private boolean usingEventId = true;
  protected Log log = LogFactory.getLog(this.getClass());

  public DefaultEventResolver() {
  }
  /**
   *
   * @param context Context
   * @param queue EventQueue
   */

  public void resolve(Context context, EventQueue queue) throws PeException {
    Map settingMap = context.getTransactionConfig().getSetting();

    if(settingMap == null) {
      throw new PeRuntimeException("sm.er.setting_is_null", new Object[]{context.getTransactionId()});
    }
    String automaton = (String)settingMap.get("automaton");
    if(automaton == null) {
      throw new PeRuntimeException("sm.er.automaton_is_not_defined", new Object[] {context.getTransactionId()});
    }
    String events = (String)settingMap.get("allowedEvents");
    if(events == null) {
      throw new PeRuntimeException("sm.er.allowedEvents_is_null", new Object[] {
                                 context.getTransactionId()});
    }
    // Tokens are not trimmed, so the setting "save, delete" yields " delete" with its leading
    // space.
    String[] eventsArray = events.split(",");
    if(usingEventId){
      String eventId = (String)context.getData("_EventId");
      boolean allowed = false;
      for(int i = 0; i < eventsArray.length; i ++) {
        // A null _EventId matches no token and ends in the not-allowed error.
        if(eventsArray[i].equals(eventId)){
          allowed = true;
          createEvents(automaton,eventId, context,queue);
          break;
        }
      }
      if(!allowed){
        throw new PeRuntimeException("sm.er.not_allowed_event", new Object[] {
            context.getTransactionId(), automaton, eventId} );
      }
    }else {
      boolean eventFound = false;
      // List order sets priority: with "save,delete" and both fields present, save is chosen.
      for (int i = 0; i < eventsArray.length; i++) {
        if (context.getData(eventsArray[i]) != null) {
          eventFound = true;
          createEvents(automaton, eventsArray[i], context,queue);
          break;
        }
      }
      if(!eventFound) {
        throw new PeRuntimeException("sm.er.cannot_find_an_event", new Object[] {
                                        context.getTransactionId(), automaton});
      }
    }
  }
  /**
   * The source is fixed to "user"; subclasses can override this to queue other events.
   */
  protected  void createEvents(String automaton, String event, Context context, EventQueue queue) throws PeException{
    queue.put(new Event("user", automaton, event, context.getDataMap()));
  }

  public void setUsingEventId(boolean usingEventId) {
    this.usingEventId = usingEventId;
  }


}
