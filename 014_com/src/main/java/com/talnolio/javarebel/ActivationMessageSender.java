/*
 * Runs forever, retrying the activation track and identify strings kept in the preferences store.
 * Each pass sends whichever of the two are present, then waits up to an hour or until notified on
 * the class object. Messaging.active is true for the length of each pass.
 */
package com.talnolio.javarebel;

class ActivationMessageSender implements Runnable {
  public void run() {
    while (true) {
      Messaging.active = true;

      try {
        String string = PreferencesStore.getString("activate-message");
        if (string != null) {
          try {
            Messaging.messageSender.send(string, MessageType.TRACK);
            // The key is removed only after a successful send, so a failed message stays stored
            // and is tried again on the next pass.
            PreferencesStore.remove("activate-message");
          } catch (Exception e) {
            logSendFailure(string, e);
          }
        }
        String identity = PreferencesStore.getString("activate-identify-message");
        if (identity != null) {
          try {
            Messaging.messageSender.send(identity, MessageType.IDENTIFY);
            PreferencesStore.remove("activate-identify-message");
          } catch (Exception e) {
            logSendFailure(identity, e);
          }
        }
      } finally {
        // Because this is in finally, the flag is cleared even when an exception leaves the pass.
        Messaging.active = false;
      }

      try {
        synchronized (ActivationMessageSender.class) {
          // The timeout is one hour. A notify on ActivationMessageSender.class starts the next
          // pass early, and so does a swallowed interrupt.
          ActivationMessageSender.class.wait(3600000L);
        }
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * The stack trace and message body are logged only at trace level; otherwise a single line with
   * the exception message is logged.
   */
  private void logSendFailure(String string, Exception e) {
    if (Messaging.LOG.isTraceEnabled()) {
      Messaging.LOG.trace("Failed to send activation message.", e);
      Messaging.LOG.trace("Contents: " + string);
    } else {
      Messaging.LOG.log("Failed to send activation message. " + e.getMessage());
    }
  }
}
