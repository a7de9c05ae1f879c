/*
 * Runs each configured action in turn through the subclass hook doInternal, optionally inside a
 * Spring transaction. The keys come from the template's own actions map if set, else from the
 * transaction config, and each key is resolved with getAction, which prefers the transaction
 * config entry. A PlaceholderAction in the sequence stops the run with a PeException.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.PlaceholderAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.Iterator;
import java.util.Map;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public abstract class AbstractSequenceTemplate extends AbstractTemplate {

	/**
	 * Defaults to false, so actions run without a transaction; when true, a transaction template
	 * must have been set.
	 */
	private boolean transactionEnabled = false;

	public void execute(final Context context) throws PeException {
		final Map actions;

		// A template-level map takes priority for the key set; without it, a null map on the
		// transaction config means nothing to run, so execute returns quietly.
		if (getActions() == null) {
			actions = context.getTransactionConfig().getActions();
			if (actions == null) {
				return;
			}
		} else {
			actions = getActions();
		}

		if (transactionEnabled) {
			getTransactionTemplate().execute(new TransactionCallback() {

				public Object doInTransaction(TransactionStatus status) {
					try {
						Iterator it = actions.keySet().iterator();
						while (it.hasNext()) {
							Action action = getAction((String) it.next(),
									context);
							// A placeholder still unresolved at run time aborts the sequence; the
							// error carries the template class name and transaction id as message
							// arguments.
							if (action instanceof PlaceholderAction) {
								throw new PeException(
										"system.placeholders_error", new Object[] {
												getClass().getName(), context.getTransactionId() });
							}
							doInternal(context, action);
						}
					} catch (PeException e) {
						// The callback cannot throw checked exceptions, so the PeException is
						// rewrapped with the same key, cause and arguments; the runtime exception
						// leaving the callback makes TransactionTemplate roll back.
						throw new PeRuntimeException(e.getMessageKey(), e
								.getCause(), e.getArgs());
					}

					return null;
				}
			});
		} else {
			// Same loop as inside the transaction, but a PeException propagates directly to the
			// caller and earlier actions are not rolled back.
			Iterator it = actions.keySet().iterator();
			while (it.hasNext()) {
				Action action = getAction((String) it.next(), context);
				if (action instanceof PlaceholderAction) {
					throw new PeException("system.placeholders_error",
							new Object[] { getClass().getName(),
									context.getTransactionId() });
				}
				doInternal(context, action);
			}
		}
	}

	protected abstract void doInternal(Context context, Action action)
			throws PeException;

	public void setTransactionEnabled(boolean transactionEnabled) {
		this.transactionEnabled = transactionEnabled;
	}
}
