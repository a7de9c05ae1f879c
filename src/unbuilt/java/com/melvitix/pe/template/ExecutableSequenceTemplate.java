/*
 * Sequence template that executes each action directly; every action must implement Executable,
 * otherwise the run stops with system.executable_mismatch, naming the action class and the
 * transaction id.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class ExecutableSequenceTemplate extends AbstractSequenceTemplate {

	protected void doInternal(Context context, Action action)
			throws PeException {
		if(action instanceof Executable){
			Executable executable=(Executable)action;
			executable.execute(context);
		}else{
			throw new PeException("system.executable_mismatch",new Object[]{action.getClass().getName(),context.getTransactionId()});
		}
	}

}
