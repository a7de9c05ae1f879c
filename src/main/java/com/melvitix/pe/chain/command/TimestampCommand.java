package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TimestampCommand logs the time elapsed since the context timestamp.
 */
public class TimestampCommand implements Command {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Logs the elapsed time of the transaction.
     * 
     * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
     * 
     * @param ctx
     *            the context.
     * @param configs
     *            the configuration.
     * @return false(means controller can continue execute the next command node).
     * @throws PeException
     *             PeException.
     */
    public boolean execute(Context ctx, Map configs) throws PeException {
        // Milliseconds since the context timestamp. For example, a timestamp of 1000 and a clock
        // of 1250 log 250. A null timestamp throws.
        long elapsedTime = System.currentTimeMillis() - ctx.getTimestamp().getTime();
        log.info("elapsed time for " + ctx.getTransactionId() + " is : " + elapsedTime);
        return false;
    }
}
