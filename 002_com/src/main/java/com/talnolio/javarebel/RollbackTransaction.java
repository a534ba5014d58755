/*
 * Rolls back the current transaction and replies OK; unlike commit, it neither blocks nor waits
 * for incoming requests.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RollbackTransaction extends TransactionCommand {

	private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	public RollbackTransaction(RemotingRequest request) {
		super(request);
	}

	@Override
	public RemotingResponse execute() {
		logger.log("Rolling back transaction");
		transaction.rollback();
		return new RemotingResponse("OK");
	}
}
