package com.melvitix.pe.service.jdbc.impl;

/**
 * Turns the current row of a ResultSet into an array, a bean or a map (see commons-dbutils).
 */
public interface RowProcessor extends org.apache.commons.dbutils.RowProcessor {
}
