package com.melvitix.pe.action.sample;

import com.melvitix.pe.action.Executable;
import com.melvitix.pe.action.PageLoader;
import com.melvitix.pe.action.support.AbstractServiceAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.StringUtils;

/**
 * Example action: runs the query with the injected SqlExecutor and puts the rows (a List of Maps)
 * into the context under resultName. The parameters are context data fields, or properties of the
 * logged-in user when written "user.property".
 */
public class SqlQueryAction extends AbstractServiceAction implements PageLoader, Executable {

	private String sql;

	private String params;

	private String resultName = "List";

	public void init(Context context) throws PeException {
		context.setData(resultName, getSqlExecutor().queryMapList(sql, resolve(params, context)));
	}

	public void execute(Context context) throws PeException {
		init(context);
	}

	static Object[] resolve(String params, Context context) {
		String[] names = StringUtils.commaDelimitedListToStringArray(params);
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if (name.startsWith("user.")) {
				values[i] = context.getUser() == null ? null
						: new BeanWrapperImpl(context.getUser()).getPropertyValue(name.substring(5));
			} else {
				values[i] = context.getData(name);
			}
		}
		return values;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}
}
