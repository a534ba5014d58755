/*
 * Base for transaction commands. Construction requires an x-rebel-transactionId header naming a
 * transaction the request's module knows, and otherwise throws a RemotingException. Subclasses
 * therefore always hold a non-null transaction.
 */
package com.talnolio.javarebel;

public abstract class TransactionCommand extends RemotingCommand {
  protected final RemotingTransaction transaction;

  public TransactionCommand(RemotingRequest remoting) {
    super(remoting);
    String transactionId = headers.get("x-rebel-transactionId");
    if (transactionId == null) {
      throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
    }
    transaction = module.getTransaction(transactionId);
    if (transaction == null) {
      throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same instance?");
    }
  }

}
