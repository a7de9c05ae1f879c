package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

/**
 * A default command. It provides execution to
 * 
 * @see com.melvitix.pe.core.Template method.
 */
public class DelegateCommand implements Command {

    /**
     * execute.
     * 
     * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
     * 
     * @param context
     *            the context.
     * @param configs
     *            configs.
     * @return to finish this command and return to upper node command.
     * @throws PeException
     *             PEException.
     */
    public boolean execute(Context context, Map configs) throws PeException {
        // Runs the template of the current transaction config. A null config or template throws
        // here. Returning false lets the chain continue afterwards.
        context.getTransactionConfig().getTemplate().execute(context);
        return false;
    }
}
