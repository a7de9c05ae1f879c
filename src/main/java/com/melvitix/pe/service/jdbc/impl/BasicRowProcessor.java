package com.melvitix.pe.service.jdbc.impl;

/**
 * The commons-dbutils row processor: maps keyed by column label (case-insensitive), beans filled by
 * matching column labels to properties.
 */
public class BasicRowProcessor extends org.apache.commons.dbutils.BasicRowProcessor implements
        RowProcessor {

    static final RowProcessor INSTANCE = new BasicRowProcessor();

    /**
     * Reads the rows after the cursor into a list, one element per row made by the given row
     * mapper, while the row number is at most maxRows (NO_MAX_ROWS reads every row). QueryRunner
     * may have moved the cursor to the first wanted row already, so maxRows is a row number, not a
     * count.
     */
    static java.util.List toList(java.sql.ResultSet rs, int maxRows, Row row)
            throws java.sql.SQLException {
        java.util.List list = new java.util.ArrayList();
        while ((maxRows < 0 || rs.getRow() < maxRows) && rs.next()) {
            list.add(row.get(rs));
        }
        return list;
    }

    /** One row of a result set turned into an object. */
    interface Row {
        Object get(java.sql.ResultSet rs) throws java.sql.SQLException;
    }
}
