package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

/**
 * <p> 过滤用户事件接口
 * <p> 通过外部类扩展EventFilter接口可以实现filter的业务定义
 */

public interface EventFilter {
	
	/**
	 * @param event     携带信息的外部事件
	 * @param root         根状态
	 * @param state        状态
	 * @param queue        事件队列
	 * @param context      上下文
	 * @return    true   事件已被过滤处理, 不再交给状态处理
	 */
	public boolean doFilter(Event event, State root, State state, EventQueue queue, Context context);
}
