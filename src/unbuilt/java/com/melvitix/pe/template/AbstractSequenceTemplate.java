/*
 * Runs each configured action in map iteration order and hands it to the subclass hook doInternal.
 * Names come from the template's own map, or from the transaction config when the template has
 * none. Each name is then resolved through getAction, so transaction entries override template
 * ones. With transactionEnabled set, the whole loop runs inside one Spring TransactionTemplate
 * callback.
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
	 * Defaults to false, in which case actions run with no surrounding transaction.
	 */
	private boolean transactionEnabled=false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvitix.pe.action.Executable#execute(com.melvitix.pe.core.Context)
	 */
	public void execute(final Context context) throws PeException {
		final Map actions;
		if(getActions()==null){
			actions=context.getTransactionConfig().getActions();
			// Neither the template nor the transaction lists actions, so there is nothing to run.
			if(actions==null){
				return;
			}

		}else{
			actions=getActions();
		}

		if(!transactionEnabled){
			for (Iterator it = actions.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				Action action = getAction(name, context);

				// An unresolved placeholder aborts the run with system.placeholders_error; the
				// actions before it have already run and are not undone on this path.
				if(action instanceof PlaceholderAction){
					throw new PeException("system.placeholders_error",new Object[]{getClass().getName(),context.getTransactionId()});
				}
				doInternal( context,action);
			}
		}else{
			getTransactionTemplate().execute(new TransactionCallback(){

				public Object doInTransaction(TransactionStatus status) {
					try{
						for (Iterator it = actions.keySet().iterator(); it.hasNext();) {
							String name = (String) it.next();
							Action action = getAction(name, context);

							if(action instanceof PlaceholderAction){
								throw new PeException("system.placeholders_error",new Object[]{AbstractSequenceTemplate.this.getClass().getName(),context.getTransactionId()});
							}
							doInternal( context,action);
						}
					}catch(PeException pe){
						// doInTransaction cannot throw the checked PeException, so it is rethrown
						// unchecked with the same key, cause and args; this makes
						// TransactionTemplate roll back, and the caller then sees
						// PeRuntimeException rather than PeException.
						throw new PeRuntimeException(pe.getMessageKey(),pe.getCause(),pe.getArgs());
					}

					return null;
				}

			});
		}
	}

	abstract protected void doInternal(Context context, Action action) throws PeException;

	public void setTransactionEnabled(boolean transactionEnabled) {
		this.transactionEnabled = transactionEnabled;
	}


	
}
