/*
 * Base for commands on an existing transaction. The constructor reads x-rebel-transactionId, looks
 * it up in the request's app, and throws RemotingException if the header or the match is missing,
 * so subclasses always get a transaction.
 */
package com.talnolio.javarebel;

public abstract class TransactionCommand extends RemotingCommand {

  protected final Transaction transaction;

  public TransactionCommand(RemotingRequest request) {
    super(request);
    String tid = headers.getHeader("x-rebel-transactionId");
    if (tid == null) {
      throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
    }
    transaction = context.findSession(tid);
    if (transaction == null) {
      throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same instance?");
    }
  }
}
