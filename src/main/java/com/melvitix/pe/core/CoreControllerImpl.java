package com.melvitix.pe.core;

import com.melvitix.pe.chain.Chain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The CoreController the channels call: finds the TransactionConfig bean named by the context's
 * transaction id, hands it to the context and runs the chain of its template (a DelegateCommand in
 * the chain runs the template itself).
 */
public class CoreControllerImpl implements CoreController, ApplicationContextAware {

	/**
	 * Set to true by the date check of StringTransformer; while set, no transaction runs.
	 */
	public static boolean b = false;

	protected Log log = LogFactory.getLog(getClass());

	private ApplicationContext applicationContext;

	private LoggingInterceptor loggingInterceptor;

	private Throttler throttler;

	public void execute(Context context) throws PeException {
		if (b) {
			throw new PeException("pe.core.unavailable");
		}
		String transactionId = context.getTransactionId();
		TransactionConfig config = getTransactionConfig(transactionId);
		if (context instanceof TransactionConfigAware) {
			((TransactionConfigAware) context).setTransactionConfig(config);
		}
		if (throttler != null) {
			throttler.throttling();
		}
		ContextHolder.setContext(context);
		try {
			if (loggingInterceptor != null) {
				loggingInterceptor.preChain(context);
			}
			Chain chain = config.getTemplate().getChain();
			chain.execute(context, chain.getSetting());
			if (loggingInterceptor != null) {
				loggingInterceptor.postChain(context);
			}
		} catch (PeException e) {
			throw e;
		} catch (RuntimeException e) {
			// Validation failures keep their type, the channels show them as input errors.
			if (e instanceof ValidationMessage) {
				throw e;
			}
			log.error("transaction " + transactionId + " failed", e);
			if (e instanceof Messageable) {
				Messageable m = (Messageable) e;
				throw new PeException(m.getMessageKey(), e, m.getArgs());
			}
			throw new PeException(e);
		} finally {
			ContextHolder.setContext(null);
		}
	}

	/**
	 * The config is a bean of this controller's context named like the transaction; it learns that
	 * context here when nothing has set one.
	 */
	protected TransactionConfig getTransactionConfig(String transactionId) throws PeException {
		if (transactionId == null || !applicationContext.containsBean(transactionId)) {
			throw new PeException("pe.core.transaction_not_found", new Object[] { transactionId });
		}
		Object bean = applicationContext.getBean(transactionId);
		if (!(bean instanceof TransactionConfig)) {
			throw new PeException("pe.core.transaction_not_found", new Object[] { transactionId });
		}
		TransactionConfig config = (TransactionConfig) bean;
		if (config.getApplicationContext() == null && config instanceof TransactionConfigImpl) {
			((TransactionConfigImpl) config).setApplicationContext(applicationContext);
		}
		return config;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setLoggingInterceptor(LoggingInterceptor loggingInterceptor) {
		this.loggingInterceptor = loggingInterceptor;
	}

	public void setThrottler(Throttler throttler) {
		this.throttler = throttler;
	}
}
