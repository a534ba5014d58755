/*
 * Body of the notification post thread. It gets the HTTP client once, then loops, sending queued
 * requests whenever the sender is not suspended. Interruption ends the loop, flushes whatever is
 * still queued and restores the interrupt flag. Errors are logged and swallowed, while other
 * throwables are logged and rethrown.
 */
package com.talnolio.javarebel;

class PostCycleTask implements Runnable {
  final IdeNotificationSender owner;

  PostCycleTask(IdeNotificationSender owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.HttpClient httpClient = owner.clientProvider.getHttpClient();
      try {
        while (true) {
          // While suspended, no request is taken and queued requests wait; the loop ends only
          // through interruption or a throwable.
          if(!IdeNotificationSender.isSuspended()) {
            owner.sendNext(httpClient);
          }
        }
      } catch (InterruptedException e) {
        // Sends what is left, so notifications queued before shutdown still go out.
        drainQueue(httpClient);
        // Sets the interrupt status again, since catching InterruptedException cleared it.
        Thread.currentThread().interrupt();
      }
    } catch (Error e) {
      IdeNotificationSender.logger.error(e.getMessage(), e);
    } catch (Throwable e) {
      IdeNotificationSender.logger.error(e.getMessage(), e);
      throw e;
    }
  }

  private void drainQueue(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.HttpClient httpClient) {
    // Checks for emptiness first because sendNext blocks on take and would wait forever on an
    // empty queue.
    while (!owner.queue.isEmpty()) {
      try {
        owner.sendNext(httpClient);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
  }
}
