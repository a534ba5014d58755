/*
 * Renews the license-server lease on a fixed period. schedule() creates one instance and hands it
 * to LeaseManager with a 29-minute period. Each run calls renewLease. A licensing or activation
 * failure raises an IDE error notification, but only for the first failure of that instance, and
 * is then rethrown. run() catches any exception and logs it as a warning, so no exception leaves
 * run().
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LeaseUpdater2 implements Runnable {
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static final int LEASE_UPDATE_PERIOD_MINUTES = 29;
  /**
   * Per-instance flag that shouldSkipNotification sets on the first failure and never clears, so
   * later failures only reach the log.
   */
  private boolean notified = false;

  private LeaseUpdater2() {
  }

  public static void schedule() {
    LeaseUpdater2 updater = new LeaseUpdater2();
    LeaseManager.getInstance().scheduleLeaseUpdater(updater, LEASE_UPDATE_PERIOD_MINUTES, TimeUnit.MINUTES);
    log.debug("Created runnable for lease update: {}. Update period: {}", updater, LEASE_UPDATE_PERIOD_MINUTES);
  }

  @Override
  public void run() {
    try {
      updateLease();
    } catch (Exception e) {
      log.warn("Lease update failed", e);
    }
  }

  private void updateLease() throws LicensingException, Licensing.ActivationException {
    try {
      LeaseManager.getInstance().renewLease();
    } catch (LicensingException le) {
      notifyUpdateFailure(le.getLicensingMessage());
      // Rethrown after notifying so that run() still logs every failure, including those whose
      // notification was skipped.
      throw le;
    } catch (Licensing.ActivationException ae) {
      notifyUpdateFailure(ae.getErrorMessage());
      throw ae;
    }
  }

  private void notifyUpdateFailure(LicensingMessage message) {
    if (shouldSkipNotification()) {
      return;
    }
    log.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'. {}", message);
    String description = "Failed to update seat. " + message.getDescription();
    if (!StringUtils.isEmpty(message.getCallToAction())) {
      description += "\n\n" + message.getCallToAction();
    }
    IDENotificationsFactory.getInstance().notify("JRebel license server failure", description,
        IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LICENSE_SERVER_LEASE_UPDATE_FAILURE);
  }

  // Only the first failure is reported to the IDE.
  private boolean shouldSkipNotification() {
    if (notified) {
      return true;
    }
    notified = true;
    return false;
  }
}
