/*
 * A sequence template step that runs an action by calling execute with the shared context, and
 * accepts only actions that implement Executable.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class ExecutableSequenceTemplate extends AbstractSequenceTemplate {

    protected void doInternal(Context context, Action action) throws PeException {

        if (action instanceof Executable) {
            ((Executable) action).execute(context);
        } else {
            // Any other action fails the step, with its class name and the context's transaction
            // id as message arguments.
            throw new PeException("system.executable_mismatch",
                    new Object[]{action.getClass().getName(), context.getTransactionId()});
        }
    }
}
