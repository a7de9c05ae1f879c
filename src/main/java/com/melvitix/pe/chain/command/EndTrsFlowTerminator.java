/*
 * Ends the context's transaction flow when a chain finishes or fails; both methods return false.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Terminator;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.ValidationMessage;

import java.util.Map;

public class EndTrsFlowTerminator implements Terminator {

    public boolean execute(Context context, Map configs, Exception e) {
        // A ValidationMessage leaves the flow running; any other exception, including null, ends
        // it.
        if (!(e instanceof ValidationMessage)) {
            context.endTrsFlow();
        }
        return false;
    }

    public boolean execute(Context context, Map configs) throws PeException {
        context.endTrsFlow();
        return false;
    }
}
