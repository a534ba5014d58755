/*
 * Checks the JRebel license on each run and shows a popup when the license needs attention. run
 * fetches the licensing status on first use and keeps it for later runs. It then blocks, polling
 * every five seconds, until at least one project is open. A license that has a valid type, a type
 * other than 2 or 3, and an expiry date goes through the expiration check. Any other license shows
 * the activation popup, in the first open project, only when it is invalid.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.popup.HtmlUtils;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseWatcher implements Runnable {



  /**
   * Expiries this many days away or fewer switch to the about-to-expire or expired popup.
   */
  public static final int NOTIFY_DAYS_BEFORE_EXPIRE = 7;

  private LicensingStatus licenseStatus;

  public void run() {
    // Synchronized so that concurrent runs fetch the status only once. Nothing in this class
    // refreshes it afterwards.
    synchronized (this) {
      if (licenseStatus == null) {
        licenseStatus = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
      }
    }
    Project[] projects = getOpenProjects();
    // Expiring licenses not issued by a license server get expiration warnings;
    // otherwise only an invalid license prompts for activation.
    if (licenseStatus.hasValidLicenseType() && licenseIsNotFromLicenseServer() && licenseHasExpirationDate()) {
      checkLicenseExpirationDateAndShowPopupIfNeeded();
    } else {
      if (licenseIsNotValid()) {
        showActivatePopup(projects[0]);
      }
    }
  }

  /**
   * Never returns an empty array, which run relies on when it uses projects[0]. It keeps looping
   * for as long as no project is open.
   */
  private Project[] getOpenProjects() {
    while (true) {
      Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
      if (openProjects.length > 0) {
        return openProjects;
      }
      waitFiveSeconds();
    }
  }

  /**
   * An interrupt only shortens the wait, and the polling loop continues.
   */
  private void waitFiveSeconds() {
    try {
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException ignored) {
      //Do nothing
    }
  }

  private boolean licenseHasExpirationDate() {
    return licenseStatus.license.getValidUntil() != null;
  }

  private void checkLicenseExpirationDateAndShowPopupIfNeeded() {
    // Type 1 licenses never get expiry popups.
    if (licenseStatus.license.getLicenseType() == 1) return;
    int daysLeft = getDaysLeftBeforeExpiration();
    // For example, 3 days left on a valid license shows the about-to-expire popup, and -1 days or
    // an invalid status shows the expired popup. With 30 days left but an invalid status, the
    // error popup shows the status error text.
    if (daysLeft <= NOTIFY_DAYS_BEFORE_EXPIRE) {
      if (daysLeft < 0 || !licenseStatus.isValid()) {
        showLicenseExpiredPopup();
      } else {
        showLicenseAboutToExpirePopup(daysLeft);
      }
    } else if (licenseIsNotValid()) {
      showLicensingErrorPopup();
    }
  }

  private int getDaysLeftBeforeExpiration() {
    long validUntil = licenseStatus.license.getValidUntil().getTimeInMillis();
    long now = System.currentTimeMillis();
    // toDays truncates toward zero, so 36 hours left gives 1. An expiry 12 hours in the past also
    // gives 0, which counts as not yet expired unless the status is invalid.
    return (int) TimeUnit.MILLISECONDS.toDays(validUntil - now);
  }

  private boolean licenseIsNotFromLicenseServer() {
    int licenseType = licenseStatus.license.getLicenseType();
    return licenseType != 2 && licenseType != 3;
  }

  private boolean licenseIsNotValid() {
    return !licenseStatus.isValid();
  }

  private void showLicenseAboutToExpirePopup(int daysLeft) {
    PopupManager.getInstance()
        .create()
        .setCustomProperty("license.expire.days", daysLeft)
        .setCustomProperty("license.status.obj", licenseStatus)
        .setType(1002)
        .setShowAlways()
        .execute();
  }

  private void showLicenseExpiredPopup() {
    PopupManager.getInstance()
        .create()
        .setType(1003)
        .setCustomProperty("license.status.obj", licenseStatus)
        .setShowAlways()
        .execute();
  }

  private void showLicensingErrorPopup() {
    PopupManager.getInstance().create()
        .setTitle(HtmlUtils.fullJRebelHtml("", " License is not valid!"))
        .setText(licenseStatus.error)
        .setError()
        .execute();
  }

  /**
   * This is the only popup tied to a specific project.
   */
  private void showActivatePopup(Project contextProject) {
    PopupManager.getInstance()
        .create(contextProject)
        .setType(1000)
        .execute();
  }

}
