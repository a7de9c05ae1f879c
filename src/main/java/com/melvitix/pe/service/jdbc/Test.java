/*
 * Drives each kind of SqlExecutor call once against a table named Test: a single-column lookup, a
 * bean lookup and a map lookup of row name03, one update, a two-row batch, and a one-statement
 * script.
 */
package com.melvitix.pe.service.jdbc;

import com.melvitix.pe.service.jdbc.support.ScriptRunner;

import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionTemplate;

public class Test {

    /**
     * 本地日志输出对象
     */
    private final static Log log = LogFactory.getLog(Test.class);


    private SqlExecutor sqlExecutor;

    private TransactionTemplate transactionTemplate;

    public void setSqlExecutor(SqlExecutor sqlExecutor) {
        this.sqlExecutor = sqlExecutor;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * sqlExecutor must be injected before this runs.
     */
    public void start() {
        // "NAME" selects which column of the matching row is returned.
        sqlExecutor.queryObject("select * from Test where name=?",
            new String[] {"name03"}, "NAME");

        sqlExecutor.queryBean("select * from Test where name=?",
            new String[] {"name03"}, TestBean.class);

        sqlExecutor.queryMap("select * from Test where name=?",
            new String[] {"name03"});

        sqlExecutor.update("update test set content=? where name=?",
            new String[] {"name03", "name03"});

        // Each inner array binds its values to the placeholders in order, so {"000", "name01"}
        // sets content to 000 where name is name01.
        sqlExecutor.batch("update test set content=? where name=?",
            new String[][] {{"000", "name01"}, {"111", "name02"}});

        // The script runs on a connection taken directly from the executor rather than through one
        // of its query methods.
        new ScriptRunner().runScript(sqlExecutor.getConnection(),
            new StringReader(
                "select * from test;"));
    }


    /**
     * Target type for queryBean; it declares only setters for name and content.
     */
    public static class TestBean {

        private String name;

        private String content;

        public void setName(String name) {
            this.name = name;
        }

        public void setContent(String content) {
            this.content = content;
        }

    }

}
