package com.melvitix.pe.common.jdbc;

/**
 * 查询SQL
 * 
 * @see SqlData
 * 
 */
public class SqlQuery extends SqlData {

	private char[] outTypes;

	/**
	 * Stays 0 unless a constructor or setMaxRows sets it.
	 */
	private int maxRows;
	
	/**
	 * Stays null unless the outKeys constructor or setOutKeys sets it.
	 */
	private String[] outKeys;


	/**
	 * @param sqlStatement
	 * @param args
	 */
	public SqlQuery(String sqlStatement, Object[] args) {
		this(sqlStatement, args, null);
	}

	/**
	 * SqlQuery construct
	 * 
	 * @param sqlStatement
	 * @param args
	 * @param outTypes
	 */
	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes) {
		super(sqlStatement, args);
		this.outTypes = outTypes;
	}

	/**
	 * SqlQuery constructor with output column types and keys.
	 * 
	 * @param sqlStatement
	 * @param args
	 * @param outTypes
	 * @param outKeys
	 */
	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes,
			String[] outKeys) {
		// No constructor sets both outKeys and maxRows; use a setter for the other.
		this(sqlStatement, args, outTypes);
		this.outKeys = outKeys;
	}

	public SqlQuery(String sqlStatement, Object[] args, char[] outTypes,
			int maxRows) {
		this(sqlStatement, args, outTypes);
		this.maxRows = maxRows;
	}

	/**
	 * outTypes and outKeys stay null; with a null third argument only the int overload matches.
	 */
	public SqlQuery(String sqlStatement, Object[] args, int maxRows) {
		this(sqlStatement, args, null, maxRows);
	}

	/**
	 * @return maxRows
	 */
	public int getMaxRows() {
		return maxRows;
	}
	
	public String[] getOutKeys() {
		return outKeys;
	}

	/**
	 * @return outTypes
	 */
	public char[] getOutTypes() {
		return outTypes;
	}

	/**
	 * @param newMaxRows
	 */
	public void setMaxRows(int newMaxRows) {
		maxRows = newMaxRows;
	}

	/**
	 * @param newOutTypes
	 */
	public void setOutTypes(char[] newOutTypes) {
		outTypes = newOutTypes;
	}
	
	public void setOutKeys(String[] newOutKeys) {
		outKeys = newOutKeys;
	}
}
