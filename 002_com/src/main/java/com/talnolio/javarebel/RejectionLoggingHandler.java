/*
 * Executor rejection handler that only logs an error through the notifier's shared logger; the
 * rejected Runnable is not run or retried here.
 */
package com.talnolio.javarebel;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class RejectionLoggingHandler implements RejectedExecutionHandler {

  final ErrorNotifier owner;

  RejectionLoggingHandler(ErrorNotifier owner) {
    this.owner = owner;
  }

  @Override
  public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
    ErrorNotifier.LOG.error("Rejected execution for sessionExecutorService");
  }

}
