/*
 * Rolls back the transaction that TransactionCommand resolved from x-rebel-transactionId and
 * answers OK, without blocking requests as commit does.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RollbackTransactionCommand extends TransactionCommand {

	private static final Logger logger3 = LoggerFactory.getInstance().productPrefix("Remoting");

	public RollbackTransactionCommand(RemotingContext2 context) {
		super(context);
	}

	@Override
	public RemotingResponse execute() {
		logger3.log("Rolling back transaction");
		transaction.rollback();
		return new RemotingResponse("OK");
	}
}
