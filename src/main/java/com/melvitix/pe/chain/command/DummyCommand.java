package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

/**
 * A dummy empty command.
 */
public class DummyCommand implements Command {

    /**
     * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context,java.util.Map)
     * @param context
     *            context.
     * @param configs
     *            additional configs which should be object properties like setting, validation etc..
     * @return boolean representing execute steps forward or not.If execution should goto next command node, the return
     *         value should be false
     */
    public boolean execute(Context context, Map configs) throws PeException {
        // Does nothing and always returns false, so placing it in a chain only passes control to
        // the next node.
        return false;
    }

}
