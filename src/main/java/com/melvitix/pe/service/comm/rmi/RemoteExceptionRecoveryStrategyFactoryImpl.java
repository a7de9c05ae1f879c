package com.melvitix.pe.service.comm.rmi;

/**
 * Returns a new strategy on every call; strategies are neither cached nor shared between names.
 */
final class RemoteExceptionRecoveryStrategyFactoryImpl implements
		RemoteExceptionRecoveryStrategyFactory {
	public RemoteExceptionRecoveryStrategy getRecoveryStrategy(String name) {
		return new RemoteExceptionRecoveryStrategyImpl(name);
	}
}
