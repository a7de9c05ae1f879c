package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.common.util.Misc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * base class for datatype definition
 */
public abstract class SqlData {
    private static final Log logger = LogFactory.getLog(SqlData.class);
    /**
     * Parameterized sql statement
     * 
     * eg. select * from user where id=? and age=* order by ?
     */
    private String sqlStatement = null;

    /** object array to match number of question marks(?) in sqlStatement */
    private Object[] args;

    /**
     * @return Returns the sqlStatement.
     */
    public String getSqlStatement() {
        return sqlStatement;
    }

    /**
     * @param newSqlStatement
     *            The sqlStatement to set.
     */
    public void setSqlStatement(String newSqlStatement) {
        sqlStatement = newSqlStatement;
    }

    /**
     * constructor for SqlData.
     * 
     * @param sqlStatement
     *            parameterized sqlStatement
     * @param args
     *            object arrays
     */
    public SqlData(String sqlStatement, Object[] args) {
        this.sqlStatement = sqlStatement;
        this.args = args;

        // A mismatch is only logged. The object is still built with the given statement and args.
        if (!validate()) {
            logger.error("Number of question makrs in sqlStatement != the length of args");
        }
    }

    /**
     * @return Returns the args.
     */
    public Object[] getArgs() {
        return args;
    }

    /**
     * @param newArgs
     *            The args to set.
     */
    public void setArgs(Object[] newArgs) {
        args = newArgs;
    }

    /**
     * validates if number of question marks in sqlStatement is equal to the length of the args
     * 
     * @return true, if validates successfully false, none
     */
    public boolean validate() {
        // Every '?' character in the statement counts, wherever it appears.
        int qMarks = Misc.occurs('?', sqlStatement);

        if (args != null) {
            return qMarks == args.length;
        } else {
            // Null args counts as zero arguments, so a statement with no marks validates.
            return qMarks == 0;
        }
    }
}
