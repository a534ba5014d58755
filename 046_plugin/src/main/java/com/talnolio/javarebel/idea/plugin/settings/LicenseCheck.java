package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseWatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

// Keeps the result of the last license check.
public class LicenseCheck implements ApplicationComponent {

  private static final Log log = Log.getInstance(LicenseCheck.class);

  /**
   * Result of the last license check; starts as false, so the first check runs synchronously.
   */
  private volatile boolean lastLicenseCheckValid;

  /**
   * Thread-pool used to schedule background checks.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();

  /**
   * Listener that ignores check results.
   */
  private static final LicenseCheckListener NO_RESULT_HANDLING = new NoOpLicenseCheckListener();

  public boolean isProbablyValid() {
    return isProbablyValid(NO_RESULT_HANDLING);
  }

  /**
   * @param result Handling result of license checks.
   * @return If license is (probably) valid.
   */
  public boolean isProbablyValid(LicenseCheckListener result) {
    // After a passing check the caller gets true at once, and the listener learns the fresh
    // outcome later on the executor thread.
    if (lastLicenseCheckValid) {
      log.debug("Async. license check:");
      asyncCheck(result);
      return true;
    } else {
      log.debug("Sync. license check:");
      // Validate right here and now.
      checkLicense(result);
      // The caller blocks until the check finishes and gets its outcome, or the old flag if the
      // check threw.
      return lastLicenseCheckValid;
    }
  }

  /**
   * Shares the lock with forget, so a reset waits until the result is stored and the listener is
   * notified.
   */
  private synchronized void checkLicense(LicenseCheckListener listener) {
    try {
      LicensingStatus status = Watcher.getLastLicensingStatus();
      lastLicenseCheckValid = status.isValid();
      log.info("License check result " + lastLicenseCheckValid);
      if (status.hasError()) {
        log.info("Error: " + status.errorMessage);
      }
      if (lastLicenseCheckValid) {
        listener.onValid();
      } else {
        listener.onInvalid();
      }
    } catch (Exception e) {
      // An exception is always reported to the listener as invalid, even if the flag was already
      // set to true.
      log.error(e);
      listener.onInvalid();
    }
  }

  private void asyncCheck(final LicenseCheckListener result) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        LicenseWatcher.delayLicensingSubsystemStart();
        checkLicense(result);
      }
    });
  }

  public static LicenseCheck getInstance() {
    return ApplicationManager.getApplication().getComponent(LicenseCheck.class);
  }

  // ApplicationComponent

  @Override
  public void initComponent() {
    // Initial license check in the background.
    asyncCheck(NO_RESULT_HANDLING);
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return getClass().getSimpleName();
  }

  public synchronized void forget() {
    // The next isProbablyValid call will run the check synchronously instead of trusting the old
    // result.
    lastLicenseCheckValid = false;
  }

  private static class NoOpLicenseCheckListener implements LicenseCheckListener {
    @Override
    public void onValid() {
    }

    @Override
    public void onInvalid() {
    }
  }
}
