package com.melvitix.pe.action.sample;

import com.melvitix.pe.action.Executable;
import com.melvitix.pe.action.support.AbstractServiceAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * Example action: runs the update with the injected SqlExecutor, parameters as in SqlQueryAction.
 * An update that changes no row fails with messageKey.
 */
public class SqlUpdateAction extends AbstractServiceAction implements Executable {

	private String sql;

	private String params;

	private String messageKey = "sample.no_row_updated";

	public void execute(Context context) throws PeException {
		Object[] values = SqlQueryAction.resolve(params, context);
		if (getSqlExecutor().update(sql, values) == 0) {
			throw new PeException(messageKey, values);
		}
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
}
