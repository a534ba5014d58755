/*
 * Commits the transaction named in the request while incoming application requests are held off.
 * It blocks the servlet context, waits up to 30 seconds for running requests to finish, commits,
 * and unblocks in a finally block. Synchronizing on the shared context makes concurrent commits on
 * the same context run one at a time.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestBlockingUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class CommitTransactionCommand extends TransactionCommand {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public CommitTransactionCommand(RemotingHandler2 handler) {
    super(handler);
  }

  @Override
  public RemotingResponse process() {
    logger.log("Committing transaction");
    RebelServletContext sharedContext = this.context.getServletContext();
    synchronized (sharedContext){
      try {
        RequestBlockingUtil.block(sharedContext);
        // 30000L milliseconds is a 30-second limit on waiting for in-flight requests.
        RequestCountingUtil.waitUntilNoRunning(sharedContext, 30000L);
      } catch (Throwable e) {
        logger.log("Error: unable to block incoming requests. Proceeding nevertheless");
        logger.error(e);
      }
      try {
        this.transaction.commit();
      } finally {
        // The finally block unblocks even when commit throws; a failed unblock is only logged and
        // does not change the OK response.
        if (!RequestBlockingUtil.unblock(sharedContext)) {
          logger.log("Failed to unblock incoming requests.");
        }
      }
    }
    return new RemotingResponse("OK");
  }
}
