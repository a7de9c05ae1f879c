package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;
import java.util.Set;

import org.springframework.context.support.ApplicationObjectSupport;

/**
 * Note this class is not thread safe when your implementation is not
 * thread safe.
 *
 */
public abstract class AbstractChannelCommand extends ApplicationObjectSupport implements Command {

	private Set channelIds;

	public AbstractChannelCommand() {
	}

	/**
	 * 如果不配则对所有channel执行
	 *
	 * @spring.property
	 */
	public void setChannelIds(Set channelIds) {
		this.channelIds = channelIds;
	}

	/**
	 * implement Command#execute()
	 */
	public boolean execute(Context context, Map params) throws PeException {
		// A null set means no channel filter, so every request runs. An empty set matches nothing,
		// so every request is skipped.
		if (channelIds != null) {
			String channelId = context.getClientInfo().getChannelId();
			if (!channelIds.contains(channelId))
				return false;
		}
		// Reached only when the filter is unset or lists the request's channel.
		return channelExecute(context, params);
	}

	/**
	 * execute for channel
	 */
	protected abstract boolean channelExecute(Context context, Map params) throws PeException;

}
