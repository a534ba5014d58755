/*
 * Commits the transaction named by the request while incoming requests to the servlet context are
 * held back. It blocks new requests, waits for running ones to finish, commits, and unblocks in a
 * finally block so requests resume even when the commit throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestBlockingUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class CommitTransactionCommand extends TransactionCommand {

    private static final Logger logger2 = LoggerFactory.getInstance().productPrefix( "Remoting" );

    public CommitTransactionCommand( RemotingContext2 context ) {
        super( context );
    }

    @Override
    public RemotingResponse execute() {
        logger2.log( "Committing transaction" );
        RebelServletContext servletCtx = context.getServletContext();

        // Synchronizing on the servlet context serializes commits for the same context, so one
        // commit cannot unblock requests while another is still committing.
        synchronized ( servletCtx ) {
            // A failure to block or drain requests is only logged, and the commit goes ahead
            // anyway.
            try {
                RequestBlockingUtil.block( servletCtx );
                RequestCountingUtil.waitUntilNoRunning( servletCtx, 30000L );
            } catch ( Throwable e ) {   //NOPMD
                // Ignore
                logger2.log( "Error: unable to block incoming requests. Proceeding nevertheless" );
                logger2.error( e );
            }

            try {
                transaction.commit();
            } finally {
                // An exception from commit still propagates after this unblock runs; a failed
                // unblock is only logged.
                boolean success = RequestBlockingUtil.unblock( servletCtx );
                if ( !success ) {
                    logger2.log( "Failed to unblock incoming requests." );
                }
            }
        }
        return new RemotingResponse( "OK" );
    }

}
