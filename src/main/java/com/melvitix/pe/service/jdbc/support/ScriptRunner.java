/*
 * Runs SQL scripts against a DataSource, echoing each statement and query result to standard
 * output and errors to standard error. start opens each configured location through the Spring
 * resource loader this class extends and passes it to runScript(Reader). That method borrows a
 * connection, applies the autoCommit setting and calls runScript(Connection, Reader). The latter
 * collects lines until one ends with ';', executes the statement, prints any results and commits
 * according to autoCommit.
 */
package com.melvitix.pe.service.jdbc.support;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.jdbc.SqlException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.core.io.DefaultResourceLoader;

public class ScriptRunner extends DefaultResourceLoader {

    private DataSource dataSource;
    private String[] scriptLocations;
    /**
     * When true, the first failing statement aborts the script with SqlException. When false, the
     * error is printed and later statements still run.
     */
    private boolean stopOnError;
    private boolean autoCommit;

    /**
     * Appended after each unterminated line, so a statement spread over several lines keeps its
     * line breaks.
     */
    private String lineSeparator = System.getProperty("line.separator");

    /**
     * @param stopOnError The stopOnError to set.
     */
    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    /**
     * @param autoCommit The autoCommit to set.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * @param dataSource The dataSource to set.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param scriptLocations The scriptLocations to set.
     */
    public void setScriptLocations(String[] scriptLocations) {
        this.scriptLocations = scriptLocations;
    }

    public void start() {

        // Scripts run in array order, and a null array runs nothing. An unreadable location throws
        // PeRuntimeException and leaves the later locations unrun.
        for (int i = 0; this.scriptLocations != null && i < this.scriptLocations.length; i++) {
            Reader in = null;
            try {
                in = new InputStreamReader(this.getResource(this.scriptLocations[i]).getInputStream());
            } catch (IOException ex) {
                throw new PeRuntimeException(ex);
            }
            try {
                this.runScript(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                    // closing failures are ignored
                }
            }
        }
    }

    public void runScript(Reader reader) {
        try {
            Connection con = this.dataSource.getConnection();
            try {
                if (con.getAutoCommit() != this.autoCommit) {
                    con.setAutoCommit(this.autoCommit);
                }
                this.runScript(con, reader);
            } finally {
                con.close();
            }
        } catch (SQLException ex) {
            throw new SqlException(ex);
        }
    }

    public void runScript(Connection conn, Reader reader) {
        StringBuffer command = null;
        try {
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line = null;
            while ((line = lineReader.readLine()) != null) {
                if (command == null) {
                    command = new StringBuffer();
                }
                String trimmedLine = line.trim();
                // Lines starting with '--' are echoed but never sent. Blank lines and lines
                // starting with '//' are dropped.
                if (trimmedLine.startsWith("--")) {
                    println(trimmedLine);
                } else if (trimmedLine.length() < 1 || trimmedLine.startsWith("//")) {
                    // Do nothing
                } else if (trimmedLine.endsWith(";")) {

                    // Only the text before the last ';' is kept. For example, 'select *' followed
                    // by 'from t;' becomes 'select *', a line separator, then 'from t'.
                    command.append(line.substring(0, line.lastIndexOf(";")));

                    Statement statement = conn.createStatement();

                    println(command + ";");

                    boolean hasResults = false;
                    // The statement is closed before rethrowing. The outer catch then reports the
                    // command, and the finally block rolls back if the connection is in
                    // manual-commit mode.
                    if (this.stopOnError) {
                        try {
                            hasResults = statement.execute(command.toString());
                        } catch (SQLException e) {
                            try {
                                statement.close();
                            } catch (Exception closeEx) {
                                // closing failures are ignored
                            }
                            throw e;
                        }
                    } else {
                        try {
                            hasResults = statement.execute(command.toString());
                        } catch (SQLException e) {
                            e.fillInStackTrace();
                            printErr("Error executing: " + command);
                            printErr(e);
                        }
                    }

                    // When autoCommit is requested but the connection is in manual mode, as with a
                    // caller's own connection, each statement is committed as soon as it runs.
                    if (this.autoCommit && !conn.getAutoCommit()) {
                        conn.commit();
                    }

                    ResultSet rs = statement.getResultSet();

                    // A query prints a tab-separated header of column names, then one line per
                    // row. A SQL NULL prints as null.
                    if (hasResults && rs != null) {
                        ResultSetMetaData md = rs.getMetaData();
                        int cols = md.getColumnCount();
                        for (int i = 1; i <= cols; i++) {
                            String name = md.getColumnName(i);
                            print(name + "\t");
                        }
                        println("");
                        while (rs.next()) {
                            for (int i = 1; i <= cols; i++) {
                                String value = rs.getString(i);
                                print(value + "\t");
                            }
                            println("");
                        }
                    }

                    command = null;
                    try {
                        statement.close();
                    } catch (Exception e) {
                        // closing failures are ignored
                    }
                    Thread.yield();
                } else {
                    command.append(line);
                    command.append(this.lineSeparator);
                }
            }
            // In manual mode, all statements commit together at the end, including those that ran
            // after a printed error.
            if (!this.autoCommit) {
                conn.commit();
            }
        } catch (SQLException e) {
            e.fillInStackTrace();
            printErr("Error executing: " + command);
            printErr(e);
            throw new SqlException(e);
        } catch (IOException e) {
            e.fillInStackTrace();
            printErr("Error executing: " + command);
            printErr(e);
            throw new SqlException(e);
        } finally {
            try {
                // After a successful commit this rollback has nothing to undo. After an exception,
                // it discards the uncommitted statements.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException ex) {
                throw new SqlException(ex);
            }
        }
    }

    /**
     * Runs one SQL string on the caller's connection with autoCommit false and stopOnError false,
     * so errors are only printed, and then commits. The connection is left open. A null string or
     * null connection does nothing. A missing trailing ';' is added so the parser executes the
     * statement.
     */
    public static void runStatement(Connection conn, String sql) {

        if (sql == null || conn == null) {
            return;
        }

        String sql_ = sql.trim();

        if (!sql_.endsWith(";")) {
            sql_ = sql_ + ";";
        }

        StringReader sr = new StringReader(sql_);

        ScriptRunner sr2 = new ScriptRunner();

        sr2.setAutoCommit(false);

        sr2.setStopOnError(false);

        sr2.runScript(conn, sr);
    }

    private void print(Object o) {
        System.out.print(o);

    }

    private void println(Object o) {
        System.out.println(o);

    }

    private void printErr(Object o) {
        System.err.println(o);
    }

}
