/*
 * Builds the per-request Context for the HTTP channel and links it to transaction-flow state.
 * resolveContext asks the given identity resolver for the transaction id and wraps it with the
 * request, locale and flow manager in a LocalServletContext. resolveTrsFlowContext turns a flow id
 * kept with the request back into live flow state, and beforeContextDisposal writes the context's
 * flow state back through the id manager. Both managers are optional setter-injected
 * collaborators, and each method skips its flow work when the one it needs is null.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.trsflow.TrsFlowContext;
import com.melvitix.pe.trsflow.TrsFlowIdManager;
import com.melvitix.pe.trsflow.TrsFlowManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 默认ContextResolver实现。
 */
public class DefaultContextResolver implements ContextResolver {
	protected Log log = LogFactory.getLog(getClass());

	protected TrsFlowManager trsFlowManager;
	protected TrsFlowIdManager trsFlowIdManager;

	public void setTrsFlowManager(TrsFlowManager trsFlowManager) {
		this.trsFlowManager = trsFlowManager;
	}

	public void setTrsFlowIdManager(TrsFlowIdManager trsFlowIdManager) {
		this.trsFlowIdManager = trsFlowIdManager;
	}

	public Context resolveContext(HttpServletRequest request, Locale locale,
			IdentityResolver idResolver) throws PeException {
		// No Context is passed because none has been built yet at this point.
		String transactionId = idResolver.getIdentity(request, null);

		if (log.isDebugEnabled()) {
			log.debug("Transaction Id: " + transactionId);
		}

		Context context;
		context = new LocalServletContext(transactionId, request, locale,
				trsFlowManager);

		return context;
	}

	public void beforeContextDisposal(HttpServletRequest request, Context context)
			throws PeException {
		if (trsFlowIdManager != null) {
			trsFlowIdManager.store(request, context.getTrsFlowContext());
		}
	}

	public TrsFlowContext resolveTrsFlowContext(HttpServletRequest request) {
		TrsFlowContext trsFlowContext = null;

		// Both managers are needed: the id manager finds the flow id in the request and the flow
		// manager maps it to state; if either is missing or no id is found, null is returned and
		// the request runs without a flow.
		if (trsFlowManager != null && trsFlowIdManager != null) {
			String trsFlowId = trsFlowIdManager.restore(request);
			if (trsFlowId != null) {
				trsFlowContext = trsFlowManager.getTrsFlowContext(trsFlowId);
				// An id that the request carries but the manager no longer knows is reported as a
				// flow timeout under the trsflow_timeout key instead of quietly running without
				// flow state.
				if (trsFlowContext == null) {
					throw new PeRuntimeException("pe.core.trsflow_timeout",
							new Object[] { trsFlowId });
				}
			}
		}

		return trsFlowContext;
	}

}
