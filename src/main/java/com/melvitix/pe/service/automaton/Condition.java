package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

/**
 * <p>condition判断接口
 * <p> 可以通过外部Condition类扩展
 */
public interface Condition {

    /**
	 * @param lastEvent    最新事件
	 * @param root         根状态
	 * @param state        事件处理节点
	 * @param queue        事件队列
	 * @param context      用户上下文，可用于获取外部参数
	 * @return              true=条件成立 false=条件不成立
	 */
	public boolean check(Event lastEvent, State root, State state, EventQueue queue, Context context);
}
