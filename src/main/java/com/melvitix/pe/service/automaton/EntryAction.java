package com.melvitix.pe.service.automaton;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.Context;

/**
 * <p>状态进入动作自定义接口
 * <p> 可以通过外部实现EntryAction类扩展 
 */

public interface EntryAction extends Action {
    
    /**
     * 进入状态时执行
     *
     * @param event 外部事件
     * @param root 根状态
     * @param state 当前状态
     * @param queue 事件队列
     * @param context 运行上下文
     */
	public void entry(Event event, State root, State state, EventQueue queue, Context context);
}
