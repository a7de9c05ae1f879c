/*
 * Holds an SQL statement with its positional arguments and checks that the count of '?' characters
 * matches the number of arguments.
 */
package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.common.util.Misc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SqlData {
	private static final Log log = LogFactory.getLog(SqlData.class);

	private String sqlStatement = null;

	private Object[] args;

	public String getSqlStatement() {
		return sqlStatement;
	}

	public void setSqlStatement(String string) {
		sqlStatement = string;
	}

	public SqlData(String sqlStatement, Object[] args) {
		this.sqlStatement = sqlStatement;
		this.args = args;
		// check (?) and args
		if (!validate()) {
			// A mismatch is only logged; the object is still built, so construction never rejects
			// a bad statement.
			log.error("Number of question makrs in sqlStatement != the length of args");
		}
	}

	public Object[] getArgs() {
		return args;
	}
	public void setArgs(Object[] objects) {
		args = objects;
	}

	/**
	 * Null args counts as zero arguments, so "a = ? and b = ?" passes only with a two-element
	 * array, and a statement with no '?' passes with null or an empty array.
	 */
	public boolean validate() {
		int questMarkCount = Misc.occurs('?', sqlStatement);
		if (args != null) {
			return (questMarkCount == args.length) ? true : false;
		} else {
			return (questMarkCount == 0) ? true : false;
		}
	}

}
