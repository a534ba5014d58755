/*
 * Checks once, in the background, whether a license is about to expire and warns with a balloon.
 * After a 15-second pause it loads the licensing status, waits until some project is open, and
 * keeps going only for a valid license type that has an expiry date and whose source is not 3. A
 * source of 1 is then skipped, and a popup appears when 0 to 7 whole days are left and the status
 * is valid.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseWatcher implements Runnable {
  /**
   * Inclusive bound in whole days, so 7 days left still triggers the popup.
   */
  private static final int NOTIFY_DAYS_BEFORE_EXPIRE = 7;

  private LicensingStatus licenseStatus;

  /**
   * Each call builds a new executor and a new watcher, so repeated calls each run their own check.
   */
  public static void checkIfLicenseIsAboutToExpireAsync() {
    Executors.newSingleThreadExecutor().execute(new LicenseWatcher());
  }

  public void run() {
    delayLicensingSubsystemStart();

    // The status is fetched only while still null, under this watcher's lock.
    synchronized (this) {
      if (licenseStatus == null) {
        licenseStatus = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
      }
    }
    getOpenProjects();
    if (licenseStatus.hasValidLicenseType() && licenseIsNotFromLicenseServer() && licenseHasExpirationDate()) {
      checkLicenseExpirationDateAndShowPopupIfNeeded();
    }
  }

  /**
   * Sleeps 15 seconds; an interrupt cuts the wait short and sets the interrupt flag again so later
   * code can still see it.
   */
  public static void delayLicensingSubsystemStart() {
    try {
      TimeAmount.seconds(15).sleep();
    }
    // restore the interrupt status
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private Project[] getOpenProjects() {
    // wait until at least one project is open
    while (true) {
      Project[] projects = ProjectManager.getInstance().getOpenProjects();
      if (projects.length > 0) {
        return projects;
      }
      waitFiveSeconds();
    }
  }

  private void waitFiveSeconds() {
    try {
      TimeUnit.SECONDS.sleep(5);
    }
    catch (InterruptedException ignored) {
    }
  }

  private boolean licenseHasExpirationDate() {
    return licenseStatus.license.getValidUntil() != null;
  }

  private void checkLicenseExpirationDateAndShowPopupIfNeeded() {
    // Licenses with source 1 never get this popup.
    if (licenseStatus.license.getLicenseSource() == 1) {
      return;
    }
    int daysLeftBeforeExpiration = getDaysLeftBeforeExpiration();
    // A negative count means the date has passed, and such dates get no popup here.
    if (daysLeftBeforeExpiration <= NOTIFY_DAYS_BEFORE_EXPIRE
        && daysLeftBeforeExpiration >= 0
        && licenseStatus.isValid()) {
      showLicenseAboutToExpirePopup(daysLeftBeforeExpiration);
    }
  }

  private int getDaysLeftBeforeExpiration() {
    long validUntilTime = licenseStatus.license.getValidUntil().getTimeInMillis();
    long now = System.currentTimeMillis();
    // toDays truncates toward zero: 7 days 23 hours gives 7, 23 hours gives 0, and a date 12 hours
    // in the past also gives 0.
    return ((int) TimeUnit.MILLISECONDS.toDays(validUntilTime - now));
  }

  private boolean licenseIsNotFromLicenseServer() {
    int licensingMode = licenseStatus.license.getLicenseSource();
    return licensingMode != 3;
  }

  private void showLicenseAboutToExpirePopup(int daysLeftBeforeExpiration) {
    String title;
    // 0 gives "expires today", 1 gives "in 1 day!", and 5 gives "in 5 days!".
    if (daysLeftBeforeExpiration == 0) {
      title = "JRebel license expires today!";
    } else {
      title = "JRebel license will expire in " +
        Integer.toString(daysLeftBeforeExpiration) +
        (daysLeftBeforeExpiration > 1 ? " days!" : " day!");
    }
    // The second link's href is a command string; PopupListener handles it by opening activation
    // with initial tab 1.
    String msg = "<a href=\""+WebLink.JREBEL_RENEW_LICENSE+"\">Renew</a> " +
        "or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";
    new IdeaBalloon(title, msg, Level.WARNING, true).show();
  }
}
