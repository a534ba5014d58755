/*
 * Runs forever on a background thread, sending the two pending activation messages kept in the
 * preferences store and then sleeping. Each stored message is sent with its own type and removed
 * from the store only after its send succeeds, so a failed one is tried again on the next pass.
 * The shared activating flag is raised for each sending pass, and the wait on the class monitor
 * lets a notifyAll on the same class object end the hourly sleep early.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;
import static com.talnolio.javarebel.RebelMessaging.setActivating;

class ActivationSender implements Runnable {
  
   /**
    * Lazily cached class object that holds this class itself; it is the monitor both this loop and
    * its notifiers synchronize on.
    */
   static Class activationClass;

  public void run() {
    while (true) {
      setActivating(true);
      try {
        String actMsg = PreferencesStore.getString("activate-message");
        if (actMsg != null) {
          try {
            getSender().send(actMsg, MessageType.TRACK);
            PreferencesStore.remove("activate-message");
          } catch (Exception e) {
            // Failure leaves the key in the store, so the same message is sent again on a later
            // pass.
            logSendFailure(actMsg, e);
          }
        }

        String indMsg = PreferencesStore.getString("activate-identify-message");
        if (indMsg != null) {
          try {
            getSender().send(indMsg, MessageType.IDENTIFY);
            PreferencesStore.remove("activate-identify-message");
          } catch (Exception e) {
            logSendFailure(indMsg, e);
          }
        }
      } finally {
        // Cleared in finally so that an unexpected runtime failure still ends the activating state
        // that the shutdown waiter polls.
        setActivating(false);
      }
      try {
        // Waits at most one hour; a notifyAll or an interrupt simply starts the next pass.
        synchronized (activationClass == null ? activationClass = ActivationSender[].class.getComponentType() : activationClass) {
          (activationClass == null ? activationClass = ActivationSender[].class.getComponentType() : activationClass).wait(3600 * 1000); // 1 hr
        }
      } catch (InterruptedException e) {
        // do nothing
      }
    }
  }

  private void logSendFailure(String actMsg, Exception e) {
    if (getLog().isTraceEnabled()) {
      getLog().trace("Failed to send activation message.", e);
      getLog().trace("Contents: " + actMsg);
    } else {
      getLog().log("Failed to send activation message. " + e.getMessage());
    }
  }
}
