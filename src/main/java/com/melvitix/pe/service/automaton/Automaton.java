/*
 * Defines one state machine: a map of state ids to StateConfig objects, an initial state name, and
 * an optional event filter, transition logger and id comparator. createStateNode builds a State of
 * the configured kind, attaches it under a parent and feeds it a Load event through run. run
 * drives a node. When the node has no state it enters the initial state; it then loops, offering
 * each event first to the filter and then to the current StateConfig, and entering whatever state
 * the node reports afterwards. The loop picks up the next local event from the queue until none is
 * left or a release state is reached.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.stategroup.LeafState;
import com.melvitix.pe.service.automaton.stategroup.ListState;
import com.melvitix.pe.service.automaton.stategroup.MapState;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;

public class Automaton implements BeanNameAware {
    
    /**
     * Splits on a literal dot; the backslash stops the dot from matching any character.
     */
    private static Pattern pathPattern = Pattern.compile("\\.");
    
    /**
     * State entered when a node has no state yet. It must be a key of states, otherwise run throws
     * sm.no_state_config.
     */
    private String initState = "init";
    
    private EventFilter eventFilter;
    private TransitionLogger transitionLogger;
    
    /**
     * Looked up by state id, and each value is cast to StateConfig. A missing id at any point in
     * run ends in sm.no_state_config.
     */
    private Map states;
    
    private boolean wait = false;
    
    /**
     * One of the three TYPE_ constants; it selects which State class createStateNode instantiates.
     */
    private int type = TYPE_MAP;
    
    public static final int TYPE_LEAF = 0;
    public static final int TYPE_MAP = 1;
    public static final int TYPE_LIST = 2;
    
    /**
     * Handed to each new node in createStateNode. A ListState node requires an IdComparator, a
     * MapState node takes any Comparator, and a LeafState node throws if one is configured.
     */
    private Comparator idComparator;
    
    /**
     * Dotted path of ancestor ids, where empty means top level. AutomataProcessor may rewrite it
     * after bean initialization.
     */
    private String path = "";
    
    /**
     * Set from the Spring bean name or by the two-argument constructor, and stamped on every node
     * this automaton creates.
     */
    private String id;
    
    /**
     * Filled by getTokens on its first call; later changes to path or id are not reflected.
     */
    private String[] tokens;
    
    private int priority = 0;
    
    private Log log = LogFactory.getLog(getClass());
    
    public Automaton() {
        super();
    }
    
    /**
     * Uses the same check as setType: any value other than the three TYPE_ constants throws
     * sm.invalid_automaton_type.
     */
    public Automaton(String id, int type) {
        this.id = id;
        if(
            type == TYPE_LEAF
            || type == TYPE_MAP
            || type == TYPE_LIST
        ) {
            this.type = type;
        }
        else {
            throw new PeRuntimeException(
                "sm.invalid_automaton_type",
                new Object[]{new Integer(type)}
            );
        }
    }
    
    /**
     * Creates a node, wires it to its parent and runs the initial Load event on it, then returns
     * the node after run has finished. idx is used only when the parent is a ListState, as the
     * insert position.
     */
    public State createStateNode(
        State rootState,
        State parent,
        EventQueue queue, 
        Object data,
        Context pctx,
        int idx
    ) {
        
        State state;
        
        switch(type) {
        case TYPE_LEAF:
            state = new LeafState();
            break;
        case TYPE_MAP:
            state = new MapState();
            break;
        case TYPE_LIST:
            state = new ListState();
            break;
        default:
            throw new PeRuntimeException(
                "sm.invalid_automaton_type",
                new Object[]{new Integer(type)}
            );
        }
        
        ((UpdatableState)state).setAutomatonId(id);
        ((UpdatableState)state).setPriority(priority);
        
        // Skipped entirely when no comparator is configured.
        if(idComparator != null) {
            if(state instanceof ListState) {
                if(idComparator instanceof IdComparator) {
                    ((ListState)state)
                        .setIdComparator(
                            (IdComparator)idComparator
                        );
                }
                else {
                    throw new PeRuntimeException(
                        "sm.should_impl_IdComparator",
                        new Object[]{
                            idComparator.getClass().getName()
                        }
                    );
                }
            }
            else if(state instanceof MapState) {
                ((MapState)state).setIdComparator(idComparator);
            }
            else {
                throw new PeRuntimeException(
                    "sm.cannot_set_idComparator_for_this_type",
                    new Object[]{state.getClass().getName()}
                );
            }
        }
        
        // load event without a target
        Event event = new Event(
            this, "Load", data, 0
        );
        
        // A null parent makes a root node, which is run but attached nowhere.
        if(parent != null) {
            
            if(parent instanceof ListState) {
                
                ListState parentList = (ListState)parent;
                
                // A list child stores only the key fields of data, as extracted by the parent's
                // comparator. For example, with a DefaultIdComparator on keyList "id", the data
                // {id=7,name=x} stores {id=7}.
                Object key = 
                    parentList
                        .getIdComparator()
                            .initKeyData(data);
                                    
                ((UpdatableState)state).setData(key);
                        
                parentList.addChild(state, idx);
            }
            else {
                ((UpdatableState)parent).addChild(state);
            }
        }
        
        // Running after the node is attached means entry actions that walk from rootState can
        // already reach it.
        run(rootState, state, queue, event, pctx);
        
        return state;
    }
    
    public void setInitState(String initState) {
        this.initState = initState;
    }
    
    public void setStates(Map states){
        this.states = states;
    }
    
    /**
     * Handles event, and every local event it leads to, against node one at a time. Each event is
     * processed to completion before the next is fetched from the queue.
     */
    public void run(
        State rootState,
        State node, 
        EventQueue queue, 
        Event event,
        Context context
    ) {

        // A local event left in the queue before this run starts is logged as an error and not
        // processed.
        Event local = queue.getLocalEvent();
        
        if(local != null) {
            
            log.error(
                new StringBuffer()
                    .append("sm.find_an_abandon_local_event_in_queue:")
                    .append(local)
                    .toString()
            );
            local = null;
        }
        
        String stateId;
        StateConfig stateConfig;
        
        stateId = node.getState();
        
        if(log.isDebugEnabled()) {
            
            log.debug(
                new StringBuffer()
                    .append("id: ")
                    .append(id)
                    .append(" run: ")
                    .append(stateId)
            );
        }
        
        // A node without a state is new: it is put into initState, and that state's entry actions
        // receive the triggering event, which is never offered to notify.
        if(stateId == null) {
            
            //set init state
            stateConfig = 
                (StateConfig)states.get(initState);
            
            if(stateConfig == null) {
                throw new PeRuntimeException(
                    "sm.no_state_config",
                    new Object[]{node.getAutomatonId(), initState}
                );
            }

            ((UpdatableState)node)
                .setState(initState);

            stateId = initState;
            
            // entry the init state
            stateConfig.entry(
                event, rootState, node, queue, context
            );

            // Processing continues only if entry raised a local event; otherwise the node rests in
            // its initial state.
            if((local = queue.getLocalEvent()) != null) {
                event = local;
                local = null;
            }
            else {
                return;
            }
        }
        else {
            
            stateConfig = 
                (StateConfig)states.get(stateId);
            
            if(stateConfig == null) {
                throw new PeRuntimeException(
                    "sm.no_state_config",
                    new Object[]{node.getAutomatonId(), stateId}
                );
            }
        }
        
        for(;;) {
            
            if(log.isDebugEnabled()) {
                
                log.debug(
                    new StringBuffer()
                        .append("id: ")
                        .append(id)
                        .append(" event: ")
                        .append(event)
                );
            }
            
            // Events without a target, such as the Load event from createStateNode, bypass the
            // filter. A true result means the filter took the event, so notify, logging and entry
            // are all skipped for it.
            if(
                eventFilter != null
                && event.getTarget() != null
                && eventFilter.doFilter(
                    event, rootState, node, queue, context
                )
            ) {
                
                if(log.isDebugEnabled()) {
                    
                    log.debug(
                        new StringBuffer()
                            .append("id: ")
                            .append(id)
                            .append("  filter has processed: ")
                            .append(event.getAction())
                    );
                }
                
                if((local = queue.getLocalEvent()) != null) {
                    event = local;
                    local = null;
                    continue;
                }
                else {
                    return;
                }
            }
            
            // A false result means the current state does not handle the event, so the node keeps
            // its state and no entry actions run.
            if(!stateConfig.notify(
                event, rootState, node, queue, context
            )) {
                
                if(log.isDebugEnabled()) {
                    
                    log.debug(
                        new StringBuffer()
                            .append("id: ")
                            .append(id)
                            .append("  ignore ")
                            .append(event.getAction())
                    );
                }
                
                if((local = queue.getLocalEvent()) != null) {
                    event = local;
                    local = null;
                    continue;
                }
                else {
                    return;
                }
            }
            
            if(transitionLogger != null) {
                transitionLogger.log(
                    event, rootState, node, queue, context
                );
            }
            
            // The state is read again after notify, which may have changed it. Entry actions of
            // the resulting state run even when notify left the state unchanged.
            stateId = node.getState();
            
            if(log.isDebugEnabled()) {
                
                log.debug(
                    new StringBuffer()
                        .append("id: ")
                        .append(id)
                        .append(" currentState: ")
                        .append(stateId)
                );
            }
            
            stateConfig = 
                (StateConfig)states.get(stateId);
            
            if(stateConfig == null) {
                throw new PeRuntimeException(
                    "sm.no_state_config",
                    new Object[]{node.getAutomatonId(), stateId}
                );
            }
            
            stateConfig.entry(
                event, rootState, node, queue, context
            );
            
            // A release state ends processing at once: getLocalEvent is called and its result is
            // not used, the record state is set to 2, and control returns.
            if(stateConfig.isRelease()) {
                
                queue.getLocalEvent();
                
                ((UpdatableState)node)
                    .setRecordState(2);
                
                if(log.isDebugEnabled()) {
                    
                    log.debug(
                        new StringBuffer()
                            .append("id: ")
                            .append(id)
                            .append("state: ")
                            .append(stateId)
                            .append(" release ")
                            .append(event.getAction())
                    );
                }
                
                return;
            }
            
            // The next pass handles the event raised during entry; the loop ends when none is
            // pending.
            if((local = queue.getLocalEvent()) != null) {
                event = local;
                local = null;
            }
            else {
                return;
            }
        }
    }
    
    public void setWait(boolean wait) {
        this.wait = wait;
    }

    public int getType() {
        return type;
    }

    /**
     * Any value other than TYPE_LEAF, TYPE_MAP or TYPE_LIST throws sm.invalid_automaton_type and
     * leaves the current type in place.
     */
    public void setType(int type) {
        if(
            type == TYPE_LEAF
            || type == TYPE_MAP
            || type == TYPE_LIST
        ) {
            this.type = type;
        }
        else {
            throw new PeRuntimeException(
                "sm.invalid_automaton_type",
                new Object[]{new Integer(type)}
            );
        }
    }

    public Comparator getIdComparator() {
        return idComparator;
    }

    public void setIdComparator(Comparator idComparator) {
        this.idComparator = idComparator;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
    /**
     * Example: path "shop.order" with id "item" splits into [shop, order, item], and an empty path
     * gives [item]. The result is cached, so the first call should come after AutomataProcessor
     * has settled the path.
     */
    public String[] getTokens() {
        
        if(tokens == null) {
            
            if(path.length() == 0) {
                tokens = new String[]{id};
            }
            else {
                tokens = pathPattern.split(
                    new StringBuffer(path)
                        .append('.')
                        .append(id)
                );
            }
        }
        
        return tokens;
    }

    /**
     * Spring calls this with the bean name, which becomes the automaton id.
     */
    public void setBeanName(String name) {
        this.id = name;
    }
    
    public String getId() {
        return id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setEventFilter(EventFilter eventFilter) {
        this.eventFilter = eventFilter;
    }

    public void setTransitionLogger(TransitionLogger transitionLogger) {
        this.transitionLogger = transitionLogger;
    }
}
