/*
 * Base for handlers that act on an existing transaction: construction fails unless
 * x-rebel-transactionId is present and the module returns a transaction for that id.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.Transaction;

public abstract class TransactionRequestHandler extends RequestHandler {
    protected final Transaction transaction;

    public TransactionRequestHandler(RemotingRequest request) {
        super(request);
        String transactionId = this.headers.get("x-rebel-transactionId");
        if(transactionId == null) {
            throw new RemotingException("ERR_MISSING_TRANSACTION_ID", "Transaction id missing from request");
        } else {
            this.transaction = this.app.getTransaction(transactionId);
            // A null result is reported as ERR_TRANSACTION_ID_MISMATCH rather than as an unknown
            // id.
            if(this.transaction == null) {
                throw new RemotingException("ERR_TRANSACTION_ID_MISMATCH", "No such transaction. Perhaps your fellow colleague is updating the same isntance?");
            }
        }
    }
}
