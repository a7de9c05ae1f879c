/*
 * Recovers a failed stub by looking its name up again through RMINaming.lookup(name, true),
 * pausing 500 ms before each attempt and making up to retry attempts. With a null name it only
 * pauses and returns the current wrapper. When every attempt fails it logs an error and returns
 * null, so callers must handle a null stub.
 */
package com.melvitix.pe.service.comm.rmi;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class RemoteExceptionRecoveryStrategyImpl implements RemoteExceptionRecoveryStrategy {
	private static final long serialVersionUID = 7430511587997899900L;
	final static Log log = LogFactory.getLog("RecoveryStrategy");

	protected final String name;
	protected final int delay = 500; // 毫秒
	protected final int retry = 1; // 重试次数

	public RemoteExceptionRecoveryStrategyImpl(String name) {
		this.name = name;
	}

	public RemoteObject recoverFromRemoteException(RemoteObject currentWrapper, RemoteException ex) {
		return lookupRemoteObject(currentWrapper, ex, retry);
	}

	private void sleep() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and carries on, so an interrupt shortens the pause but
			// does not cancel the lookup.
			Thread.currentThread().interrupt();
		}
	}

	protected RemoteObject lookupRemoteObject(RemoteObject currentWrapper, RemoteException ex,
			int count) {
		if (name == null) {
			sleep();
			return currentWrapper;
		}

		RemoteObject wrapper = null;
		// With retry 1, this is one pause and one lookup: a failure takes count to 0, logs an
		// error, ends the loop and returns null.
		while (count > 0) {
			try {
				sleep();
				wrapper = (RemoteObject) RMINaming.lookup(name, true);
				log.info(" **** remote stub renew for " + name);
				break;
			} catch (Exception e) {

				if (--count == 0) {
					log.error(" **** cannot renew remote stub for " + name, e);
				} else {
					log.warn(" **** remote stub renew fail for " + name + ", cause: " + e);
				}
			}
		}
		return wrapper;
	}
}
