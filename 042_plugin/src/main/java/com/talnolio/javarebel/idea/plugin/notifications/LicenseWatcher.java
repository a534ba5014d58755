package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.talnolio.javarebel.idea.plugin.settings.LicenseUtil;

/**
 * Thread to check, if the active key is still valid.
 * If the key is not valid, shows a reminder.
 */
public class LicenseWatcher extends Thread {
  /**
   * 60 * 60 * 1000 = 3,600,000 ms.
   */
  private static final long UPDATE_INTERVAL = 60 * 60 * 1000; // in millis, 1 hour

  private volatile boolean disposed = false;
  private LicensePopup licensePopup = new LicensePopup();

  @Override
  public void run() {
    // Checks once right away, then after each sleep. dispose() only stops the loop after the
    // current sleep ends, while an interrupt stops it at once.
    while (!disposed) {
      try {
        checkLicense();
        Thread.sleep(UPDATE_INTERVAL);
      } catch (InterruptedException e) {
        disposed = true;
        // Restores the interrupt flag that the caught exception cleared.
        Thread.currentThread().interrupt();
      }
    }
  }

  public final synchronized void dispose() {
    disposed = true;
  }

  private void checkLicense() {
    boolean licOk = LicenseUtil.isValidLicense();
    if (!licOk) {
      // Blocks this thread until the popup's run() returns on the event thread. The same
      // LicensePopup instance is reused each hour.
      ApplicationManager.getApplication().invokeAndWait(licensePopup, ModalityState.NON_MODAL);
    }
  }
}
