/*
 * A TransactionTemplate whose execute passes every callback to an injected TransactionOperations
 * instead of running the transaction itself, so setTransactionOperations must be called before
 * execute.
 */
package com.melvitix.pe.config.support;

import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public class DelegateTrsTemplate extends TransactionTemplate
{
  private static final long serialVersionUID = 3338049135824945548L;
  private transient TransactionOperations transactionOperations;

  /**
   * Left empty so the superclass check for a transaction manager is skipped, because this template
   * only needs the delegate.
   */
  public void afterPropertiesSet()
  {
  }

  public void setTransactionOperations(TransactionOperations transactionOperations)
  {
    this.transactionOperations = transactionOperations;
  }

  public Object execute(TransactionCallback action)
    throws TransactionException
  {
    // Throws NullPointerException when no delegate has been set.
    return this.transactionOperations.execute(action);
  }
}
