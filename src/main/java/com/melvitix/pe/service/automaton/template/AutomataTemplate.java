/*
 * Runs one automaton request: an optional prepare action, event resolution into a new EventQueue,
 * loading the root state, dispatching the queue, saving the state, exposing the final state as the
 * context variable, then an optional after action. The root state comes from the session cache
 * when that is enabled and the checkCachedState action accepts it. Otherwise it is read from the
 * database keyed by the context data map, or created fresh when no row exists. Persisted state is
 * serialized with ExternUtil into the _Data entry of that same data map. The class also resolves
 * automaton ids to application-context beans, caching them in a map shared by every instance.
 */
package com.melvitix.pe.service.automaton.template;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SessionUpdatableContext;
import com.melvitix.pe.service.automaton.Automaton;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.service.automaton.stategroup.AutomatonResolver;
import com.melvitix.pe.template.AbstractApplicationObjectTemplate;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutomataTemplate extends AbstractApplicationObjectTemplate
    implements AutomatonResolver {

  /**
   * Statement ids in the SQL map; all four receive the context data map as their parameters.
   */
  private String loadStateSql = "automata.loadState";
  private String insertStateSql = "automata.insertState";
  private String updateStateSql = "automata.updateState";
  private String removeStateSql = "automata.removeState";
  /**
   * Automaton id used to create a new root node when no stored row exists.
   */
  private String rootAutomaton;
  /**
   * When true, the root state is kept in the session under _rootstate between requests.
   */
  private boolean cacheInSession = false;
  /**
   * When false, nothing is inserted, updated or deleted, though loading still queries the
   * database.
   */
  private boolean persistent = true;

  /**
   * Static, so one bean cache serves all instances; the concurrent-reader map allows lookups from
   * parallel requests.
   */
  private static Map automatonCache = new ConcurrentReaderHashMap();

  protected void prepare(Context context) throws PeException {
    Executable prepareAction = (Executable)this.getAction("prepare", context);
    if(prepareAction != null) {
      prepareAction.execute(context);
    }
  }

  protected void after(Context context) throws PeException {
    Executable afterAction = (Executable)this.getAction("after", context);
    if(afterAction != null) {
      afterAction.execute(context);
    }
  }

  protected boolean checkCachedState(Context context, State currentState) {
    Executable checkRootState = (Executable) this.getAction("checkCachedState",
        context);
    // A cached state is reused only when this action exists and finishes without PeException; with
    // no action configured the cache is always bypassed.
    if (checkRootState != null) {
      try {
        // The candidate state is handed to the check action as the context variable.
        context.setVariable(currentState);
        checkRootState.execute(context);
        return true;
      }
      catch (PeException ex) {
        return false;
      }
    }
    else {
      return false;
    }
  }
  protected Map loadStateFromDB(Context context, Map keyMap){
    Map stateMap = (Map) this.getSqlMap().queryForObject(
        loadStateSql, keyMap);
    return stateMap;
  }
  protected State getStateFromCache(Context context){
    State rootState = (State) context.getSessionAttribute("_rootstate");
    return rootState;
  }
  protected void removeStateFromCache(Context context){
    ((SessionUpdatableContext) context).removeSessionAttribute(
        "_rootstate");

  }
  protected void updateStateCache(Context context, State newRootState){
    ((SessionUpdatableContext) context).
        setSessionAttribute("_rootstate", newRootState);

  }
  protected final State loadState(Context context, EventQueue queue) throws PeException {
    State rootState = null;

    if (this.cacheInSession) {
      rootState = getStateFromCache(context);
      if(rootState != null) {
        // The entry is removed before the check, so a rejected state is discarded and the session
        // holds a state again only after saveState.
        removeStateFromCache(context);
        if(checkCachedState(context,rootState)){
          if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("restore state from cache:").
                      append(rootState).toString());
          }
          return rootState;
        }
      }

    }
    // The whole context data map is used as the key for the stored row.
    Map stateMap = loadStateFromDB(context, context.getDataMap());
    if (stateMap == null) {

      // 创建一个根状态
      rootState = queue.createNode(null, null, rootAutomaton);
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer("create root state:").append(rootState).
                  toString());
      }

    }
    else {
      // Restores the root state serialized under _Data.
      byte[] externBytes = (byte[])stateMap.get("_Data");
      rootState = (State) ExternUtil.deExtern(externBytes);
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer("restore state:").append(rootState).toString());
      }
    }
    return rootState;
  }
  protected void deleteStateFromDB(Context context,Map keyMap, State finalRootState){
    int delete = this.getSqlMap().delete(this.removeStateSql, keyMap);
    // Exactly one row must be removed; zero or several rows abort the request.
    if (delete != 1) {
      throw new PeRuntimeException("sm.fail_to_delete_state_from_db");
    }

  }
  protected void insertStateIntoDB(Context context, Map keyMap, State finalRootState){
    this.getSqlMap().insert(this.insertStateSql, keyMap);
  }
  protected void updateStateInDB(Context context, Map keyMap, State finalRootState){
    int insert = this.getSqlMap().update(this.updateStateSql, keyMap);
    // Exactly one row must be updated, or the request fails.
    if (insert != 1) {
      throw new PeRuntimeException("sm.fail_to_update_state_in_db");
    }

  }

  protected final void externState(State finalRootState, Map keyMap)
      throws TransformException {
    byte[] externBytes = ExternUtil.extern(finalRootState);

    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("externBytes length:").append(externBytes.length).
                toString());
    }
    keyMap.put("_Data", externBytes);
  }
  protected void saveState(Context context, State rootState, State finalRootState,
                           int lastRecordState)
      throws PeException {

    // The same data map serves as key and as carrier of the serialized bytes added by externState.
    Map keyMap = context.getDataMap();

    // 记录状态：0 新建，1 已持久化，2 已删除
    if (rootState.getRecordState() == 2) {
      // Record states are 0 new, 1 persisted, 2 deleted. A deleted root is removed from the
      // database only if it had been stored before the request; the deleted branch writes nothing
      // to the cache.
      if (this.persistent && lastRecordState == 1) {
        if (log.isDebugEnabled()) {
          log.debug("remove state from persistent");
        }
        deleteStateFromDB(context,keyMap,rootState);

      }
    }
    else {

      // The record state is set to 1 before serialization, so the stored copy loads as persisted
      // and the next save updates rather than inserts.
      if (this.persistent) {
        ((UpdatableState) rootState).setRecordState(1);

        // Children marked deleted are pruned so they are not serialized.
        removeDeletedChildren(rootState);

        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer("persisten state:").append(rootState).
                    toString());
        }
        externState(rootState, keyMap);

        // Example: a root created this request (0) is inserted; one read from the database (1) is
        // updated.
        if (lastRecordState == 0) {
          insertStateIntoDB(context, keyMap, rootState);
        }
        else {
          updateStateInDB(context, keyMap, rootState);
        }
      }
      // The session copy is refreshed even without persistence, holding the same object that was
      // just serialized.
      if (this.cacheInSession) {
        this.updateStateCache(context,rootState);
        if (log.isDebugEnabled()) {
          log.debug("save state to cache");
        }
      }
    }
  }

  /**
   * Walks the tree depth first. Deleted children are collected and removed after the loop so the
   * list being iterated is not modified, and their subtrees go with them without being visited.
   */
  private void removeDeletedChildren(State rootState) {
    List children = rootState.getChildren();
    if (children == null) {
      return;
    }
    List childrenForRemove = null;
    for (int i = 0; i < children.size(); i++) {
      State childState = (State) children.get(i);
      if (childState.getRecordState() == 2) {
        if (childrenForRemove == null) {
          childrenForRemove = new ArrayList();
        }
        childrenForRemove.add(childState);
      }
      else {
        removeDeletedChildren(childState);
      }
    }
    if (childrenForRemove != null) {
      for (int i = 0; i < childrenForRemove.size(); i++) {
        ((UpdatableState) rootState).removeChild( (State) childrenForRemove.get(i));
      }
    }
  }

  /**
   *
   * @param context Context
   */
  public void execute(Context context) throws PeException {
    prepare(context);

    // A fresh queue per request, tied to the transaction template, this resolver and the context.
    EventQueue queue = new EventQueue(this.getTransactionTemplate(), this, context);
    EventResolver eventResolver = (EventResolver) getAction("eventResolver",
        context);
    // Events are queued before the state is loaded.
    eventResolver.resolve(context, queue);
    State rootState = loadState(context, queue);
    // Captured before dispatch so saveState can compare the original record state with the one
    // after dispatch.
    int recordState = rootState.getRecordState();
    State finalRootState = queue.dispatch(rootState);
    saveState(context, rootState, finalRootState, recordState);
    // Callers and the after action see the dispatched final state, not the original root.
    context.setVariable(finalRootState);


    after(context);
  }

  public void setRootAutomaton(String rootAutomaton) {
    this.rootAutomaton = rootAutomaton;
  }
  /**
   * Checks the cache first, then asks the application context for the bean named by the id, so on
   * a miss the id must be a String.
   */
  public Automaton resolve(Object id) {
    Automaton authton = (Automaton) automatonCache.get(id);
    if (authton != null) {
      return authton;
    }
    authton = (Automaton) getApplicationContext().getBean( (String) id);
    automatonCache.put(id, authton);

    return authton;
  }
  public void setInsertStateSql(String insertStateSql) {
    this.insertStateSql = insertStateSql;
  }
  public void setLoadStateSql(String loadStateSql) {
    this.loadStateSql = loadStateSql;
  }
  public void setRemoveStateSql(String removeStateSql) {
    this.removeStateSql = removeStateSql;
  }
  public void setUpdateStateSql(String updateStateSql) {
    this.updateStateSql = updateStateSql;
  }

  public void setCacheInSession(boolean cacheInSession) {
    this.cacheInSession = cacheInSession;
  }
  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }
}
