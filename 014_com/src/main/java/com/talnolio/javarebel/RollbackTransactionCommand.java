/*
 * Rolls back the transaction that TransactionCommand already resolved from x-rebel-transactionId
 * and replies OK; unlike commit, it does not block incoming requests.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RollbackTransactionCommand extends TransactionCommand {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public RollbackTransactionCommand(RemotingHandler2 handler) {
    super(handler);
  }

  @Override
  public RemotingResponse process() {
    logger.log("Rolling back transaction");
    this.transaction.rollback();
    return new RemotingResponse("OK");
  }
}
