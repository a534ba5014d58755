/*
 * Rolls back the current transaction inherited from TransactionRequestHandler and answers "OK"; an
 * exception from rollback propagates to the caller.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RollbackCommand extends TransactionRequestHandler {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public RollbackCommand(RemotingContext2 context) {
    super(context);
  }

  @Override
  public RemotingResponse execute() {
    logger.log("Rolling back transaction");
    transaction.rollback();
    return new RemotingResponse("OK");
  }
}
