/*
 * Writes a data map to the database by running the SQLs resolved from one configured statement.
 * The work runs inside a transaction when a TransactionTemplate is set, and directly otherwise.
 * The StatementDelegate resolves the statement into SQLs and the map into one flat parameter
 * array. writeInternal hands those values out to each SQL by counting its '?' marks and runs each
 * SQL through the SqlExecutor.
 */
package com.melvitix.pe.service.journal;

import com.melvitix.pe.service.id.IdFactory;
import com.melvitix.pe.service.jdbc.SqlExecutor;
import com.melvitix.pe.service.jdbc.support.StatementDelegate;

import java.util.Map;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

public class SqlJournal implements Journal {

    private SqlExecutor sqlExecutor;
    
    private TransactionTemplate transactionTemplate;
    
    /**
     * Starts as a delegate built with a null id factory; setIdFactory replaces it with one built
     * from the given factory.
     */
    private StatementDelegate statementDelegate = new StatementDelegate(null);

    private String statement;
    
    public void setIdFactory(IdFactory idFactory) {
        statementDelegate = new StatementDelegate(idFactory);
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public void setSqlExecutor(SqlExecutor sqlExecutor) {
        this.sqlExecutor = sqlExecutor;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void write(final Map data) throws RuntimeException {
        // Without a template, the updates are not grouped into a transaction here.
        if (transactionTemplate != null) {
            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus status) {
                    return writeInternal(data);
                }
            });
        } else {
            writeInternal(data);
        }
    }

    public int[] writeInternal(Map data) throws RuntimeException {
        String[] sqls = statementDelegate.resolveSqls(statement);
        int[] result = new int[sqls.length];
        // The values follow the markers of all SQLs in order, so each SQL takes the next ones,
        // as many as it has '?' placeholders.
        Object[] values = statementDelegate.resolveParameters(data);
        int offset = 0;
        for (int i = 0; i < sqls.length; i++) {
        	// Example: with SQLs holding 2 and 3 placeholders and five values, the first SQL takes
        	// values 0-1 and the second takes values 2-4, while offset goes 0, 2, 5.
        	Object[] args = new Object[StringUtils.countOccurrencesOf(sqls[i], "?")];
        	System.arraycopy(values, offset, args, 0, args.length);
        	offset += args.length;
        	// Each entry of the result is whatever the executor returns for that SQL, in SQL
        	// order.
        	result[i] = sqlExecutor.update(sqls[i], args);
        }
        return result;
    }

}
