/*
 * Runs on a daemon thread, repeatedly sending the activation message stored under
 * "activate-message". Between passes it waits up to one hour, or until StatsReporter calls
 * notifyAll on this class's monitor.
 */
package com.talnolio.javarebel;

class ActivationMessageSender implements Runnable {

  public void run() {
    while (true) {
      String message = PreferencesStore.getString("activate-message");

      if (message != null) {
        try {
          StatsReporter.sender.send(message, MessageType.TRACK);
          // The entry is removed only after send returns without throwing, so a failed message
          // stays stored and is retried on the next pass.
          PreferencesStore.remove("activate-message");
        } catch (Exception e) {
          logSendFailure(message, e);
        }
      }

      try {
        synchronized (ActivationMessageSender.class) {
          ActivationMessageSender.class.wait(1000 * 60 * 60);
        }
      } catch (InterruptedException e) {
        // this is ok
      }
    }

  }

  private void logSendFailure(String message, Exception e) {
    if (StatsReporter.logger.isTraceEnabled()) {
      StatsReporter.logger.trace("Failed to send activation message.", e);
      StatsReporter.logger.trace("Contents: " + message);
    } else {
      StatsReporter.logger.log("Failed to send activation message. " + e.getMessage());
    }
  }

}
