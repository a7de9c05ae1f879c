/*
 * Queues one event for an automaton whose id comes from the request data field automaton instead
 * of configuration. The event id comes from _EventId, falls back to defaultAction when that is
 * null or empty, and must belong to the configured allowedEvents set. The source and ignorable
 * flag of the event are configurable, and the event carries the full context data map.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynamicTargetEventResolver implements Action,EventResolver {
  /**
   * Copied into each created event as its ignorable flag.
   */
  private boolean ignorable = false;
  private String eventSource = "user";
  private Log log = LogFactory.getLog(this.getClass());
  /**
   * Required: a null set makes every request fail. Membership is tested with the set's own
   * equality and no trimming.
   */
  private Set allowedEvents;
  private String defaultAction;

  public DynamicTargetEventResolver() {
  }
  /**
   *
   * @param context Context
   * @param queue EventQueue
   */

  public void resolve(Context context, EventQueue queue) throws PeException {
    String automaton = (String)context.getData("automaton");
    if(automaton == null) {
      throw new PeRuntimeException("sm.er.automaton_is_not_defined", new Object[] {context.getTransactionId()});
    }
    if(allowedEvents == null){
      throw new PeRuntimeException("sm.er.allowedEvents_is_null", new Object[] {
      context.getTransactionId()});
    }
    boolean allowed = false;
    String eventId = (String)context.getData("_EventId");
    if(eventId == null || eventId.length() == 0){
      // An empty _EventId with no default action is reported as a configuration error before any
      // allowed check.
      if(defaultAction == null){
        throw new PeRuntimeException("sm.er.default_action_is_null", new Object[] {
                                     context.getTransactionId()});
      }
      eventId = defaultAction;
    }
    // Example: with allowedEvents {save, submit}, an empty _EventId and defaultAction "save" give
    // a save event, while _EventId "delete" is rejected.
    if(allowedEvents.contains(eventId)){
      allowed = true;
      createEvents(automaton, eventId, context,queue);
    }
    if(!allowed){
      throw new PeRuntimeException("sm.er.not_allowed_event", new Object[] {
      context.getTransactionId(), automaton, eventId} );
    }
  }
  protected  void createEvents(String automaton, String event, Context context, EventQueue queue) throws PeException{
    queue.put(new Event(eventSource, automaton, event, context.getDataMap(), ignorable));
  }

  public void setIgnorable(boolean ignorable) {
    this.ignorable = ignorable;
  }

  public void setEventSource(String eventSource) {
    this.eventSource = eventSource;
  }
  public void setAllowedEvents(Set allowedEvents) {
    this.allowedEvents = allowedEvents;
  }
  public void setDefaultAction(String defaultAction) {
    this.defaultAction = defaultAction;
  }

}
