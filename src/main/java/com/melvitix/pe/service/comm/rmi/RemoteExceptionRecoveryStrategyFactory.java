package com.melvitix.pe.service.comm.rmi;

/**
 * 远程调用异常恢复策略工厂. 按远程对象名称提供恢复策略。
 * 
 */
interface RemoteExceptionRecoveryStrategyFactory {
	/**
	 * The name is the registry name the returned strategy will use.
	 */
	public RemoteExceptionRecoveryStrategy getRecoveryStrategy(String name);
}
