/*
 * Base class for commands that act on an existing transaction. The constructor resolves
 * x-rebel-transactionId against the remoting app, so subclasses can use transaction without null
 * checks. A missing header and an unknown id fail with different error codes, before process()
 * ever runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.Transaction;

public abstract class TransactionCommand extends RemotingHandler {

  protected final Transaction transaction;

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public TransactionCommand(RemotingHandler2 handler) {
    super(handler);
    String transactionId = this.store.getHeader("x-rebel-transactionId");
    if(transactionId == null) {
      throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
    } else {
      this.transaction = this.remotingApp.getTransaction(transactionId);
      if(this.transaction == null) {
        throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same isntance?");
      }
    }
  }
}
