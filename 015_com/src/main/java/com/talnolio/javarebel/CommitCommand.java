/*
 * Commits the current transaction while requests to the application are held back. It blocks new
 * requests on the application's servlet context, waits up to the configured idle timeout for
 * running ones to finish, commits, and then unblocks even if the commit throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestBlockingUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class CommitCommand extends TransactionRequestHandler {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public CommitCommand(RemotingContext2 context) {
    super(context);
  }

  @Override
  public RemotingResponse execute() {
    logger.log("Committing transaction");

    RebelServletContext rebelServletContext = app.getServletContextForBlocking();
    if (rebelServletContext == null) {
      // Falls back to a shared placeholder context so the blocking and synchronisation below need
      // no null branch.
      rebelServletContext = NullServletContext.getInstance();
    }

    // Commits that use the same context object run one at a time.
    synchronized (rebelServletContext) {
      try {
        RequestBlockingUtil.block(rebelServletContext);
        // The setting is in seconds and the wait takes milliseconds, hence the factor of 1000.
        RequestCountingUtil.waitUntilNoRunning(rebelServletContext, RebelSettings.getRemotingIdleWaitTimeout() * 1000);
      } catch (Throwable t) {
        // Failing to block or wait is logged only, and the commit still goes ahead.
        logger.log("Error: unable to block incoming requests. Proceeding nevertheless");
        logger.error(t);
      }

      try {
        transaction.commit();
      } finally {
        // Runs in finally so requests resume even when the commit throws.
        boolean unblocked = RequestBlockingUtil.unblock(rebelServletContext);
        if (!unblocked) {
          logger.log("Failed to unblock incoming requests.");
        } else {
          logger.log("Committed transaction successfully");
        }
      }
    }

    return new RemotingResponse("OK");
  }
}
