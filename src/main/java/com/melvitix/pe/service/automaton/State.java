package com.melvitix.pe.service.automaton;

import java.io.Serializable;
import java.util.List;

/**
 * 状态机的状态
 */
public interface State extends Serializable {
    public final static long serialVersionUID = -1252590490232304155L;
    /**
     * A state marked REMOVE is skipped by dispatch: events aimed at it are dropped, propagation
     * passes over it, and dispatch stops once the root carries this mark.
     */
    public final static int RECORD_STATE_NEW = 0;
    public final static int RECORD_STATE_SAVE = 1;
    public final static int RECORD_STATE_REMOVE = 2;

    /**
     * 取得这个状态的记录状态，以决定后续的操作
     *
     * @return 记录状态
     */
    public int getRecordState();

    /**
     * 取得这个状态的所属状态机名称
     *
     * @return 状态机名称
     */
    public String getAutomatonId();

    /**
     * 取得这个状态的当前状态名称
     *
     * @return 状态名称
     */
    public String getState();

    /**
     * 取得当前状态的数据
     *
     * @return 数据
     */
    public Object getData();

    /**
     * 取得状态的优先权
     *
     * @return 优先权
     */
    public int getPriority();

    /**
     * 取得所有的子状态
     *
     * @return 当前状态所有的子状态
     */
    public List getChildren();

    /**
     * 取得当前状态的历史记录
     *
     * @return 当前状态所有的历史记录
     */
    public List getHistory();

    /**
     * 增加一条新的历史记录
     *
     * @param history
     */
    public void addHistory(Object history);

    /**
     * 取得父状态
     */
    public State getParent();

    /**
     * 打印每一层的状态以及它的子状态
     *
     * @param level
     * @param buffer
     */
    public void showString(int level, StringBuffer buffer);
}
