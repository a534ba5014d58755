/*
 * Base for commands that act on an open transaction. The constructor resolves
 * x-rebel-transactionId to a Transaction through remoting, so subclasses can use transaction in
 * execute without null checks.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.Transaction;

public abstract class TransactionCommand extends RemotingCommand {
	private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	protected final Transaction transaction;

	public TransactionCommand(RemotingContext2 context) {
		super(context);

		String tid = request.getHeader("x-rebel-transactionId");
		if (tid == null) {
			throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
		}

		// A null lookup means no open transaction has this id, which is reported with a different
		// code than a missing header.
		transaction = remoting.getTransaction(tid);
		if (transaction == null) {
			throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same isntance?");
		}
	}

}
