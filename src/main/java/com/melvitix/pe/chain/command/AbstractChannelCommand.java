package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;
import java.util.Set;

import org.springframework.context.support.ApplicationObjectSupport;

/** A abstract command basing on channel Id. */
public abstract class AbstractChannelCommand extends ApplicationObjectSupport implements Command {

    private Set channelIds;

    /**
     * @param channelIds
     *            the channelIds to set
     */
    public void setChannelIds(Set channelIds) {
        this.channelIds = channelIds;
    }

    /**
     * Execute method to predicate channelId.
     * 
     * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
     * 
     * @param ctx
     *            context.
     * @param configs
     *            config map.
     * @return boolean representing execute steps forward or not. If execution should goto next command node, the return
     *         value should be false
     * @throws PeException
     *             PeException When exception occurs in the command execution.
     */
    public boolean execute(Context ctx, Map configs) throws PeException {
        // A null set means no channel filter, so every channel reaches channelExecute. An empty
        // set blocks every channel.
        if (channelIds != null) {
            String channelId = ctx.getClientInfo().getChannelId();
            // An unlisted channel skips channelExecute and returns false, so the chain moves on to
            // the next command.
            if (!channelIds.contains(channelId)) {
                return false;
            }
        }
        return channelExecute(ctx, configs);
    }

    protected abstract boolean channelExecute(Context ctx, Map configs) throws PeException;

}
