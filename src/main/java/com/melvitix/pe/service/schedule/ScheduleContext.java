/*
 * Context for scheduled runs that have no client. It passes a transaction id and data map to the
 * base context and keeps a TransactionConfig set later through the TransactionConfigAware setter.
 * Client info, session and request attributes, and the session id are all null.
 */
package com.melvitix.pe.service.schedule;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;

import java.util.Map;

public class ScheduleContext extends AbstractContext implements
        TransactionConfigAware {

    private TransactionConfig transactionConfig;

    public ScheduleContext(String transactionId, Map dataMap) {
        super(transactionId);
        setDataMap(dataMap);
    }

    /**
     * Not set by the constructor, so getTransactionConfig returns null until this is called.
     */
    public void setTransactionConfig(TransactionConfig transactionConfig) {
        this.transactionConfig = transactionConfig;
    }

    public ClientInfo getClientInfo() {
        return null;
    }

    public TransactionConfig getTransactionConfig() {
        return transactionConfig;
    }

    public Object getSessionAttribute(String key) {
        return null;
    }

    public Object getRequestAttribute(String key) {
        return null;
    }

    public String getSessionId() {
        return null;
    }

}
