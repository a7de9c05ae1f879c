package com.melvitix.pe.service.automaton;

import java.util.List;

/**
 * Writable side of a State, used to build and restore state trees. Leaf states reject child
 * changes, so not every method applies to every implementation.
 */
public interface UpdatableState extends State {
    void setRecordState(int recordState);

    void setAutomatonId(String automatonId);

    void setState(String state);

    void setData(Object data);
    
    /**
     * 设置状态优先级，无特殊情况则无需调用
     * @param priority
     */
    void setPriority(int priority);
    
    /**
     * add a child state
     * @param state new child
     */
    void addChild(State state);
    
    /**
     * remove a child state
     * @param state old child
     */
    void removeChild(State state);
    
    void setChildren(List children);
    
    void setHistory(List list);

    void setParent(State parent);

}
