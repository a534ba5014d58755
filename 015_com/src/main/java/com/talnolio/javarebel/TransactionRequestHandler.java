/*
 * Base for commands tied to an open transaction. The constructor reads x-rebel-transactionId from
 * the request headers and looks it up in the app. It throws RemotingException with its own code
 * when the header is missing or the id is unknown, so no subclass instance exists without a
 * transaction.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.Transaction;

public abstract class TransactionRequestHandler extends RemotingRequestHandler {

    protected final Transaction transaction;

    public TransactionRequestHandler(RemotingContext2 context) {
        super(context);
        String id = store.getHeader("x-rebel-transactionId");
        if (id == null) {
            throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
        }
        transaction = app.getTransaction(id);
        if (transaction == null) {
            throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same instance?");
        }
    }

}
