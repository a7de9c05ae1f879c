/*
 * Keeps pending events in a synchronized FIFO list and drains it through an inner dispatcher that
 * resolves each event's target to a State and runs that state's automaton on it. States missing
 * along the path are created as it goes. Bus events may run inside a transaction and spread to
 * child states. Producers call put or putFirst, and dispatch takes events without blocking until
 * the list is empty or the root's record state becomes 2. While states are created, the list is
 * swapped for a fresh one so events raised by creation are dispatched at once, then the outer list
 * is restored.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.stategroup.AutomatonResolver;
import com.melvitix.pe.service.automaton.stategroup.ListState;
import com.melvitix.pe.service.automaton.stategroup.MapState;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 事件队列, 用于保存系统中所有的事件.
 */
public class EventQueue {
    /**
     * Raw list of Event objects, guarded by this queue's monitor; createNode and findStateByPath
     * replace it for the length of a call and put the outer list back in a finally block.
     */
    private LinkedList        events;
    /**
     * Single slot: setLocalEvent refuses to fill it twice, getLocalEvent empties it, and getState
     * hides it during a path lookup.
     */
    private Event             localEvent;
    private AutomatonEventDispatcher  dispatcher;
    private StateQuery        query;
    private Log               log    = LogFactory.getLog(getClass());

    /**
     * The dispatcher and query helper are inner instances, so they share this queue's events list
     * and local-event slot rather than holding copies.
     */
    public EventQueue(TransactionTemplate template, AutomatonResolver resolver, Context context) {
        events = new LinkedList();
        dispatcher = new AutomatonEventDispatcher(template, resolver, context);
        query = new StateQuery();
    }
    
    public synchronized void clear() {
    	events.clear();
    }
    
    public synchronized boolean isEmpty() {
    	return events.isEmpty();
    }

    public synchronized void put(Event evt) {
        events.addLast(evt);
        // Wakes one thread blocked in take(true) now that the list is no longer empty.
        notify();
    }

    /**
     * Lets an event jump ahead of all queued ones, so the next take or dispatch step handles it
     * first.
     */
    public synchronized void putFirst(Event evt) {
        events.addFirst(evt);
        notify();
    }


    /**
     * With waiting true, blocks until an event arrives and turns an interrupt into
     * PeRuntimeException; with waiting false, returns null at once on an empty list.
     */
    public synchronized Event take(boolean waiting) {
    	if (waiting) {
		    // The emptiness test is repeated after every wake, so a spurious wakeup or another
		    // taker emptying the list just leads to waiting again.
		    while (events.isEmpty()) {
		        try {
		            wait();
		        } catch (InterruptedException e) {
		            throw new PeRuntimeException("sm.wait_failed", e);
		        }
		    }
		    return (Event) events.removeFirst();
    	} else {
    	    if (events.isEmpty()) {
    	        return null;
    	    } else {
    	        return (Event) events.removeFirst();
    	    }
    	}
    }
    
    public synchronized Event peek() {
    	if (events.isEmpty()) {
    		return null;
    	} else {
    		return (Event) events.getFirst();
    	}
    }
    
    /**
     * Returns the pending local event and clears the slot, so each one is handed out once and a
     * new one may then be set.
     */
    public synchronized Event getLocalEvent() {
        Event ret = localEvent;
        localEvent = null;
        return ret;
    }
    
    public State dispatch(State root) {
    	return dispatcher.dispatch(root);
    }
    
    public State createNode(State rootState, State parent, String automatonId) {
    	return dispatcher.createNode(rootState, parent, automatonId);
    }

    public State getState(State rootState, Object path, Object eventData, boolean createState) {
    	return dispatcher.getState(rootState, path, eventData, createState);
    }

    public Object queryForObject(State rootState, State thisState, Object path, Map params, boolean createState, String condition, Object resultMap) {
    	return query.queryObject(rootState, thisState, path, params, createState, condition, resultMap);
    }
    
    /**
     * Unpaged form: skip 0 and max -1, which queryList treats as no upper limit.
     */
    public List queryForList(State rootState, State thisState, Object path, Map params, boolean createState, String condition, Object resultMap) {
    	return query.queryList(rootState, thisState, path, params, createState, condition, resultMap, 0, -1);
    }

    public List queryForList(State rootState, State thisState, String path, Map params, boolean createState, String condition, Object resultMap, int skip, int max) {
    	return query.queryList(rootState, thisState, path, params, createState, condition, resultMap, skip, max);
    }
    
    /**
     * Throws while a local event is still waiting to be fetched, so a second one can never
     * silently replace it.
     */
    public synchronized void setLocalEvent(Object target, String action, Object data, int priority) {
    	if (localEvent != null) {
    		throw new PeRuntimeException("sm.local_event_has_been_set");
    	}
        localEvent = new Event(target, action, data, priority);
    }

    /**
     * Turns queued events into automaton runs and resolves target paths to states, creating child
     * states as needed; it reads and swaps the outer queue's events list.
     */
    private class  AutomatonEventDispatcher {
        private TransactionTemplate transactionTemplate;
        private AutomatonResolver resolver;
        private Context context;

        public AutomatonEventDispatcher(TransactionTemplate transactionTemplate, AutomatonResolver resolver, Context context) {
            this.transactionTemplate = transactionTemplate;
            this.resolver = resolver;
            this.context = context;
        }
    
        /**
         * Returns the last state whose record state was not 2 and that received an event, or null
         * if none did. Uses take(false), so it stops instead of blocking once the list runs dry.
         */
        private State dispatch(final State rootState) {
            if (log.isDebugEnabled()) {
                log.debug("dispatch");
            }
            State lastState = null;
            // The loop exits as soon as the root reaches record state 2, leaving any remaining
            // events in the list.
            while (rootState.getRecordState() != 2) {
                final Event evt = take(false);
                if (evt == null) {
                    break;
                }
                
                if (evt instanceof BusEvent) {
                    BusEvent busEvent = (BusEvent) evt;
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuffer("bus event:").append(busEvent));
                    }
                    busEvent.setNewCreate(false);
                    Object target = busEvent.getTarget();
                    if (target == null) {
                        throw new PeRuntimeException("sm.BusEvent_target_is_null");
                    }
                    // Uses the creating form of findState, so every missing state on the target
                    // path is built before the event is applied.
                    final State nextState = findState(rootState, target, busEvent.getData());
                    // A target already at record state 2 takes no event and does not count as the
                    // last state.
                    if (nextState.getRecordState() != 2) {
                        lastState = nextState;
                    } else {
                        continue;
                    }
                    
                    // A transactional bus event runs its whole walk through the subtree in one
                    // TransactionTemplate transaction, which rolls back if a runtime exception
                    // escapes runBusEvent.
                    if (busEvent.isTransaction()) {
                        transactionTemplate.execute(new TransactionCallback() {
                            public Object doInTransaction(TransactionStatus transactionStatus) {
                                runBusEvent(rootState, busEvent, nextState);
                                return null;
                            }
                        });
                    } else {
                        runBusEvent(rootState, busEvent, nextState);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuffer("normal event:").append(evt));
                    }
                    // A plain event reaches only the single state its target resolves to; it is
                    // never passed on to children.
                    State nextState = findState(rootState, evt.getTarget(), evt.getData());
                    if (nextState.getRecordState() != 2) {
                        lastState = nextState;
                    } else {
                        continue;
                    }
                    Automaton automaton = resolver.resolve(nextState.getAutomatonId());
                    automaton.run(rootState, nextState, EventQueue.this, evt, context);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("quit dispatcher last target state:").append(lastState));
            }
            return lastState;
        }

        /**
         * Runs the state's automaton when one resolves and then, if the event propagates, recurses
         * depth first into each child whose record state is not 2. The walk ends early if the run
         * leaves the root or this state at record state 2.
         */
        private void runBusEvent(State rootState, BusEvent busEvent, State nextState) {
            String thisAutomatonId = nextState.getAutomatonId();
            Automaton automaton = resolver.resolve(thisAutomatonId);
            if (automaton != null) {
                automaton.run(rootState, nextState, EventQueue.this, busEvent, context);
                if (rootState.getRecordState() == 2 || nextState.getRecordState() == 2) {
                    return;
                }
            }
            // A state with no resolvable automaton is skipped but still passes a propagating event
            // on to its children.
            if (!busEvent.isPropagate()) {
                return;
            }
            
            List children = nextState.getChildren();
            if (children != null) {
                for (Iterator iter = children.iterator(); iter.hasNext();) {
                    State child = (State) iter.next();
                    if (child.getRecordState() != 2) {
                        runBusEvent(rootState, busEvent, child);
                    }
                }
            }
        }

        /**
         * Needs at least one queued event: the data of the first one seeds the new node, and it is
         * read, not removed. Events raised by creation go into a fresh list and are dispatched
         * against the new node; afterwards the outer list is restored. For example, with [e1, e2]
         * queued, the node gets e1's data and e1 and e2 are both still queued afterwards.
         */
        private State createNode(State rootState, State parent, String automatonId) {
            Automaton automaton = resolver.resolve(automatonId);
            if (automaton == null) {
                throw new PeRuntimeException("sm.undefined_automaton", new Object[] {automatonId});
            }
            // Holding the queue monitor keeps other threads' put and take calls blocked while the
            // list is swapped; the nested dispatch takes the same monitor again, which Java
            // allows.
            synchronized (EventQueue.this) {
            LinkedList oldEvents = events;
            try {
                Event evt = (Event) events.getFirst();
                events = new LinkedList();
                State newState = automaton.createStateNode(rootState, parent, EventQueue.this, evt.getData(), context, 0);
                if (!events.isEmpty()) {
                    dispatch(newState);
                }
                return newState;
            } catch (NoSuchElementException e) {
                log.error("cannot create node", e);
                throw new PeRuntimeException("sm.cannot_create_node_without_an_event", e);
            } catch (Exception e) {
                log.error("cannot create node", e);
                throw new PeRuntimeException("sm.cannot_create_node", e);
            } finally {
                events = oldEvents;
            }
            }
        }
        
        /**
         * Clears the local-event slot during the lookup so entry actions run by state creation can
         * set their own local event; whatever they set is dropped when the old value is restored.
         */
        private State getState(State rootState, Object path, Object eventData, boolean createState) {
        	Event oldLocalEvent = localEvent;
        	localEvent = null;
        	try {
        		return findState(rootState, path, eventData, createState);
        	} finally {
        		localEvent = oldLocalEvent;
        	}
        }
    
        /**
         * The dispatch path always creates missing states.
         */
        private State findState(State rootState, Object path, Object eventData) {
        	return findState(rootState, path, eventData, true);
        }
        
        /**
         * A String is resolved from the root, a Target from its own start point, and a State is
         * used as is; any other object, null included, throws.
         */
        private State findState(State rootState, Object path, Object eventData, boolean createState) {
            if (path instanceof String) {
                return findStateByPath(rootState, rootState, (String) path, eventData, createState);
            } else if (path instanceof Target) {
                Target target = (Target) path;
                return findStateByPath(rootState, target.getStartPoint(), target.getTarget(), eventData, createState);
            } else if (path instanceof State) {
                return (State) path;
            } else {
                throw new PeRuntimeException("sm.path.invalid_target_object", new Object[] {path});
            }
        }
        
        /**
         * Compares the token arrays of the start point's automaton and the path's automaton: their
         * first tokens must match, an equal length returns the start point, and a shorter target
         * path throws. Otherwise it descends one level for each extra token, using that token as
         * the child's automaton id. Example: start tokens [a, b] and target [a, b, c, d] resolve
         * child c under the start point, then d under c, and return d.
         */
        private State findStateByPath(State rootState, State startPoint, String path, Object eventData, boolean createState) {
            synchronized (EventQueue.this) {
            LinkedList oldEvents = events;
            // Events raised while children are created collect in this fresh list and are
            // dispatched against the root before the lookup goes on; the caller's list is restored
            // in finally.
            events = new LinkedList();
            try {
                if (rootState == null || startPoint == null) {
                    throw new PeRuntimeException("sm.path.root_state_is_null", new Object[] {path});
                }
                Automaton currentAutomaton = resolver.resolve(startPoint.getAutomatonId());
                Automaton nextAutomaton = resolver.resolve(path);
                if (nextAutomaton == null || currentAutomaton == null) {
                    throw new PeRuntimeException("sm.path.undefined_automaton", new Object[] {startPoint.getAutomatonId(), path});
                }
                String[] current = currentAutomaton.getTokens();
                String[] next = nextAutomaton.getTokens();
                if (!current[0].equals(next[0])) {
                    throw new PeRuntimeException("sm.path.root_is_different", new Object[] {currentAutomaton.getPath(), currentAutomaton.getId(), nextAutomaton.getPath(), nextAutomaton.getId()});
                }
                if (current.length == next.length) {
                    return startPoint;
                }
                if (current.length > next.length) {
                    throw new PeRuntimeException("sm.path.invalid_target", new Object[] {startPoint.getAutomatonId(), path});
                }
                State parent = startPoint;
                for (int i = current.length; i < next.length; i++) {
                    Object child;
                    // Map children are keyed by automaton id; a missing child either gets created
                    // or, when createState is false, makes the whole lookup return null.
                    if (parent instanceof MapState) {
                        String childAutomatonId = next[i];
                        child = ((MapState) parent).getChild(childAutomatonId);
                        if (child == null) {
                            if (createState) {
                                Automaton childAutomaton = resolver.resolve(childAutomatonId);
                                if (childAutomaton == null) {
                                    throw new PeRuntimeException("sm.undefined_automaton", new Object[] {childAutomatonId});
                                }
                                child = childAutomaton.createStateNode(rootState, parent, EventQueue.this, eventData, context, 0);
                                if (!events.isEmpty()) {
                                    dispatch(rootState);
                                }
                            } else {
                                return null;
                            }
                        }
                    } else if (parent instanceof ListState) {
                        ListState listParent = (ListState) parent;
                        String childAutomatonId = next[i];
                        Automaton childAutomaton = resolver.resolve(childAutomatonId);
                        if (childAutomaton == null) {
                            throw new PeRuntimeException("sm.undefined_automaton", new Object[] {childAutomatonId});
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(new StringBuffer("Current Node:").append(listParent.getAutomatonId()).append(" find child-> eventData:").append(eventData));
                        }
                        // findChild yields the existing child state, or the insert index when none matches
                        child = listParent.findChild(eventData);
                        if (child instanceof Integer) {
                            if (log.isDebugEnabled()) {
                                log.debug(new StringBuffer("can't find state: index:").append(child));
                            }
                            if (createState) {
                                // The Integer that findChild returned is the position where the
                                // new child is inserted.
                                child = childAutomaton.createStateNode(rootState, listParent, EventQueue.this, eventData, context, ((Integer) child).intValue());
                                if (!events.isEmpty()) {
                                    dispatch(rootState);
                                }
                            } else {
                                return null;
                            }
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug(new StringBuffer("found state:").append(((State) child).getAutomatonId()));
                            }
                        }
                    } else {
                        // Any other state kind cannot have children, so a path that descends
                        // through it throws.
                        throw new PeRuntimeException("sm.cannot_add_child_to_leaf_state", new Object[] {parent});
                    }
                    parent = (State) child;
                }
                return parent;
            } finally {
                events = oldEvents;
            }
            }
        }
    }
    
    /**
     * Answers read-only queries over state data: it finds a state by path or takes the given one,
     * filters data maps with an OGNL condition over params and data, and projects them through
     * resultMap.
     */
    private class StateQuery {
        private Expr expr = new OgnlExpr();
        private Log log = LogFactory.getLog(getClass());

        /**
         * Returns null when the state is not found, has no data, or fails the condition. The
         * condition must evaluate to a Boolean, because the result is cast directly.
         */
        private Object queryObject(State rootState, State thisState, Object path, Map params, boolean createState, String condition, Object resultMap) {
        	State state;
        	
        	if (path == null) {
        		state = thisState;
        	} else {
        		state = dispatcher.getState(rootState, path, params, createState);
        	}
            if (state == null) {
        		return null;
        	}
            if (log.isDebugEnabled()) {
        		log.debug(new StringBuffer("query state:").append(state));
        	}
            Map data = (Map) state.getData();
            if (data == null) {
        		if (log.isDebugEnabled()) {
            		log.debug("query result: null");
            	}
            	return null;
            }
            if (condition != null) {
                Boolean ret = (Boolean) expr.getValue(condition, params, data);
                if (ret.booleanValue()) {
                    Object ret2 = selectResult(data, resultMap);
                	if (log.isDebugEnabled()) {
                		log.debug(new StringBuffer("query result:").append(ret2));
                	}
                	return ret2;
                } else {
            		if (log.isDebugEnabled()) {
                		log.debug("query result: null");
                	}
                	return null;
                }
            } else {
                Object ret2 = selectResult(data, resultMap);
            	if (log.isDebugEnabled()) {
            		log.debug(new StringBuffer("query result:").append(ret2));
            	}
            	return ret2;
            }
        }
        
        /**
         * A null resultMap gives a copy of the whole map, a String gives one value, and a List
         * gives a new map holding only those keys. Example: data {a=1, b=2} with keys [a, c]
         * yields {a=1, c=null}; any other resultMap type throws.
         */
        private Object selectResult(Map data, Object resultMap) {
        	if (resultMap == null) {
            	return new HashMap(data);
            } else if (resultMap instanceof String) {
                return data.get(resultMap);
            } else if (resultMap instanceof List) {
            	List keys = (List) resultMap;
            	Map r = new HashMap(keys.size());
                for (int i = 0; i < keys.size(); i++) {
                	Object key = keys.get(i);
                    r.put(key, data.get(key));
                }
                return r;
            } else {
                throw new PeRuntimeException("sm.only_list_or_string_is_acceptable_for_resultMap");
            }
        }
        
        /**
         * For a list state, each child with data yields a copy carrying an extra _state entry. The
         * copies are filtered and projected, and paging is applied to the matches only. For any
         * other state, the result is at most one such entry.
         */
        private List queryList(State rootState, State thisState, Object path, Map params, boolean createState, String condition, Object resultMap, int skip, int max) {
        	State state;
        	if (path == null) {
        		state = thisState;
        	} else {
        		state = dispatcher.getState(rootState, path, params, createState);
        	}
        	if (state == null) {
        		if (log.isDebugEnabled()) {
            		log.debug("query result: null");
            	}
            	return null;
        	}

        	if (log.isDebugEnabled()) {
        		log.debug(new StringBuffer("query state:").append(state));
        	}

        	if (state instanceof ListState) {
            	List children = state.getChildren();
            	if (log.isDebugEnabled()) {
            		log.debug(new StringBuffer("children:").append(children));
            	}
                if (children == null) {
                	if (log.isDebugEnabled()) {
                		log.debug("query result: empty list");
                	}
                	return new ArrayList(0);
                } else {
                    List ret = new ArrayList(max == -1 ? children.size() - skip : max);
                    for (int i = 0; i < children.size(); i++) {
                    	State child = (State) children.get(i);
                        Map data = (Map) child.getData();
                        if (data != null) {
                            Map data2 = new HashMap(data);
                            // Added to the copy after the data, so it overrides a _state key in
                            // the data; conditions and resultMap keys can refer to it.
                            data2.put("_state", child.getState());
                            if (condition != null) {
                                Boolean result = (Boolean) expr.getValue(condition, params, data2);
                                if (result.booleanValue()) {
                                	if (resultMap != null) {
                                		ret.add(selectResult(data2, resultMap));
                                	} else {
                                        ret.add(data2);
                                	}
                                }
                            } else {
                            	if (resultMap != null) {
                            		ret.add(selectResult(data2, resultMap));
                            	} else {
                                    ret.add(data2);
                            	}
                            }
                        }
                    }
                    // Paging works on the filtered matches, and the end is clamped to their count:
                    // with 5 matches, skip 1 and max 2 give matches 2 and 3, while skip 3 and max
                    // 5 give matches 4 and 5. The result is a subList view of ret.
                    if (max != -1) {
                    	List ret2 = ret.subList(skip, skip + max > ret.size() ? ret.size() : skip + max);
                    	if (log.isDebugEnabled()) {
                    		log.debug(new StringBuffer("query result: ").append(ret2));
                    	}
                        return ret2;
                    } else if (skip == 0) {
                    	if (log.isDebugEnabled()) {
                    		log.debug(new StringBuffer("query result: ").append(ret));
                    	}
                    	return ret;
                    } else {
                    	List ret2 = ret.subList(skip, ret.size());
                        if (log.isDebugEnabled()) {
                        	log.debug(new StringBuffer("query result: ").append(ret2));
                        }
                        return ret2;
                    }
                }
            } else {
            	// A non-list state is one row at index 0, so any skip above 0 returns an empty
            	// list.
            	List ret = new ArrayList(1);
                if (skip > 0) {
                	if (log.isDebugEnabled()) {
                		log.debug(new StringBuffer("query result: ").append(ret));
                	}
                    return ret;
                }
                Map data = (Map) state.getData();
                if (data == null) {
                	if (log.isDebugEnabled()) {
                		log.debug("query result: empty list");
                	}
                    return ret;
                } else {
                    Map data2 = new HashMap(data);
                    data2.put("_state", state.getState());
                    if (condition != null) {
                        Boolean result = (Boolean) expr.getValue(condition, params, data2);
                        if (result.booleanValue()) {
                        	if (resultMap != null) {
                        		ret.add(selectResult(data2, resultMap));
                        	} else {
                            	ret.add(data2);
                        	}
                        	if (log.isDebugEnabled()) {
                        		log.debug(new StringBuffer("query result: ").append(ret));
                        	}
                        	return ret;
                        } else {
                        	if (log.isDebugEnabled()) {
                        		log.debug(new StringBuffer("query result: ").append(ret));
                        	}
                        	return ret;
                        }
                    } else {
                    	if (resultMap != null) {
                    		ret.add(selectResult(data2, resultMap));
                    	} else {
                        	ret.add(data2);
                    	}
                    	if (log.isDebugEnabled()) {
                    		log.debug(new StringBuffer("query result: ").append(ret));
                    	}
                    	return ret;
                    }
                }
            }
        }
    }
}
