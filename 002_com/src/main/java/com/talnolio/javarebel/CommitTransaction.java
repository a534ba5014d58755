/*
 * Commits the remoting transaction while incoming application requests are held off. It blocks new
 * requests on the app's lock context, waits up to the configured idle timeout for running requests
 * to finish, commits, and then unblocks. The unblock sits in a finally step, so the block does not
 * outlive a failed commit.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestBlockingUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class CommitTransaction extends TransactionCommand {

	private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	public CommitTransaction(RemotingRequest request) {
		super(request);
	}

	@Override
	public RemotingResponse execute() {
		logger.log("Committing transaction");

		// block and wait
		RebelServletContext lockContext = context.getLockContext();
		// Falls back to one shared (empty) context when the app has no lock context of its own, so
		// such commits still serialize.
		if (lockContext==null) {
			lockContext = NullServletContext.getInstance();
		}
		// Synchronizing on the context makes commits that share it run one at a time.
		synchronized (lockContext) {
			try {
				RequestBlockingUtil.block(lockContext);
				// The timeout setting is in seconds and is converted to milliseconds, so 30
				// becomes 30000; a failure to block or wait is only logged, and the commit still
				// runs.
				RequestCountingUtil.waitUntilNoRunning(lockContext, PluginConfig.getRemotingIdleWaitTimeout()*1000);
			} catch (Throwable ex) {
				logger.log("Error: unable to block incoming requests. Proceeding nevertheless");
				logger.error(ex);
			}

			try {
				transaction.commit();
			} finally {
				if (!RequestBlockingUtil.unblock(lockContext))
					logger.log("Failed to unblock incoming requests.");
				else
					logger.log("Committed transaction successfully");
			}
		}
		return new RemotingResponse("OK");
	}
}
