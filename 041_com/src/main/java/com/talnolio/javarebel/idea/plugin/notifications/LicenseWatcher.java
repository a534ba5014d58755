/*
 * Checks the license once per run and shows at most one popup about it: an expiry warning, an
 * expired notice, a licensing error or an activation prompt. run fetches the licensing status on
 * first use and keeps it in the instance for later runs. It then blocks until some project is open
 * and routes either to the expiration check or to the activation popup. The expiration check
 * compares whole days left with NOTIFY_DAYS_BEFORE_EXPIRE.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.popup.HtmlUtils;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseWatcher implements Runnable {

  public static final int NOTIFY_DAYS_BEFORE_EXPIRE = 7;
  private LicensingStatus licenseStatus;

  @Override
  public void run() {
    // The status is fetched lazily under the instance lock, so concurrent runs share one status
    // object, and it is not fetched again afterwards.
    synchronized (this) {
      if (licenseStatus == null) {
        licenseStatus = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
      }
    }

    // This blocks until a project is open, because the activation popup below uses the first open
    // project as its context.
    Project[] projects = getOpenProjects();
    // Licenses from sources 2 and 3, and licenses without an end date, skip the expiry check; of
    // those, only an invalid license gets the activation popup.
    if (licenseStatus.hasValidLicenseType() && licenseIsNotFromLicenseServer() && licenseHasExpirationDate()) {
      checkLicenseExpirationDateAndShowPopupIfNeeded();

    } else if (licenseIsNotValid()) {
      showActivatePopup(projects[0]);
    }
  }

  private Project[] getOpenProjects() {
    while (true) {
      Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
      if (openProjects.length > 0) {
        return openProjects;
      }
      waitFiveSeconds();
    }
  }

  private void waitFiveSeconds() {
    try {
      // An interrupt is swallowed, so getOpenProjects keeps polling every five seconds until a
      // project opens.
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException ignored) {
    }
  }

  private boolean licenseHasExpirationDate() {
    return licenseStatus.license.getValidUntil() != null;
  }

  private void checkLicenseExpirationDateAndShowPopupIfNeeded() {
    if (licenseStatus.license.getLicenseSource() == 1) {
      // no expiration popup for this license source
      return;
    }

    int daysLeft = getDaysLeftBeforeExpiration();
    // With 7 or fewer days left, a license that is still valid and has 0 or more days gets the
    // about-to-expire popup, while a negative count or an invalid license gets the expired popup.
    if (daysLeft <= NOTIFY_DAYS_BEFORE_EXPIRE) {
      if (daysLeft >= 0 && licenseStatus.isValid()) {
        showLicenseAboutToExpirePopup(daysLeft);
      } else {
        showLicenseExpiredPopup();
      }
    } else if (licenseIsNotValid()) {
      // With more than a week left but an invalid status, the status error text is shown instead.
      showLicensingErrorPopup();
    }
  }

  private int getDaysLeftBeforeExpiration() {
    long validUntil = licenseStatus.license.getValidUntil().getTimeInMillis();
    long now = System.currentTimeMillis();
    // toDays truncates toward zero, so 36 hours left counts as 1 day and 12 hours past expiry
    // counts as 0.
    return (int) TimeUnit.MILLISECONDS.toDays(validUntil - now);
  }

  private boolean licenseIsNotFromLicenseServer() {
    int licenseType = licenseStatus.license.getLicenseSource();
    return licenseType != 2 && licenseType != 3;
  }

  private boolean licenseIsNotValid() {
    return !licenseStatus.isValid();
  }

  private void showLicenseAboutToExpirePopup(int daysLeft) {
    PopupManager.getInstance().create()
      .setCustomProperty("license.expire.days", daysLeft)
      .setCustomProperty("license.status.obj", licenseStatus)
      .setType(1002)
      .setShowAlways()
      .execute();
  }

  private void showLicenseExpiredPopup() {
    PopupManager.getInstance().create().
      setType(1003)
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

  private void showActivatePopup(Project contextProject) {
    PopupManager.getInstance().create(contextProject).setType(1000).execute();
  }

}
