package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

/**
 * Transition action that runs the inherited page loading when its condition holds.
 */
public class PageLoaderAction extends AbstractPageLoaderAction implements
        TransitionAction {

    //--------------------- <StateAction Methods> ---------------------

    /**
     * 状态迁移过程中自动执行，自动加载入口页面
     * 
     * @param event
     *            最近的事件队列
     * @param from
     *            出发状态
     * @param to
     *            目标状态
     * @param eventQueue
     *            事件队列
     * @param context
     *            数据传递的Context
     */
    public void exec(Event event, State from, State to, EventQueue eventQueue,
            Context context) {
        // When check returns false, the transition goes on without loading the page.
        if (!check(event, to)) {
            return;
        }
        internal(event, from, to, eventQueue, context);
    }
}
