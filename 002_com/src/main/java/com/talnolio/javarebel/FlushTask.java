/*
 * Hands a FlushSessionsTask to the notifier's session executor rather than flushing on the calling
 * thread.
 */
package com.talnolio.javarebel;

class FlushTask implements Runnable {

  final ErrorNotifier owner;

  FlushTask(ErrorNotifier owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.sessionExecutorService.submit(new FlushSessionsTask(this));
  }

}
