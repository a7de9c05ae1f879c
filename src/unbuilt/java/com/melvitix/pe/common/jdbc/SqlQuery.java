/*
 * Query variant of SqlData that adds per-column output types, output keys and a row limit. Every
 * constructor reaches the three-argument form, so base validation runs exactly once per object.
 */
package com.melvitix.pe.common.jdbc;

public class SqlQuery extends SqlData {

	private char[] outTypes;

	private String[] outKeys;

	/**
	 * This is 0 when the object is built through a constructor that takes no maxRows.
	 */
	private int maxRows;

	public SqlQuery(String sqlStatement, Object[] args) {
		this(sqlStatement, args, (char[]) null);
	}
	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes) {
		super(sqlStatement, args);
		this.outTypes = outTypes;
	}

	/**
	 * This constructor leaves maxRows at 0, and the maxRows constructors leave outKeys null.
	 */
	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes, String[] outKeys) {
		this(sqlStatement, args, outTypes);
		this.outKeys = outKeys;
	}

	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes, int maxRows) {
		this(sqlStatement, args, outTypes);
		this.maxRows = maxRows;
	}
	/**
	 * Passes null outTypes and routes through the four-argument maxRows constructor.
	 */
	public SqlQuery(String sqlStatement, Object[] args, int maxRows) {
		this(sqlStatement, args, (char[]) null, maxRows);
	}

	public int getMaxRows() {
		return maxRows;
	}

	public String[] getOutKeys() {
		return outKeys;
	}

	public char[] getOutTypes() {
		return outTypes;
	}

	public void setMaxRows(int i) {
		maxRows = i;
	}

	public void setOutTypes(char[] cs) {
		outTypes = cs;
	}

	public void setOutKeys(String[] strings) {
		outKeys = strings;
	}

}
