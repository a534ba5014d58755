/*
 * Checks once, in the background, whether the current license is close to expiry and warns the
 * user if it is. run sleeps 15 seconds and stops if notifications are turned off in settings. It
 * then fetches and caches the licensing status and waits until at least one project is open.
 * Licenses without a valid type, licenses with source value 3 and licenses without an expiry date
 * are skipped. Of the rest, licenses with source value 1 are also skipped, and a warning balloon
 * with renew and enter-license links appears when 0 to 7 whole days remain on a still-valid
 * license.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * On expiring license shows popup with options to "Renew" or "Enter license".
 */
public class LicenseWatcher implements Runnable {

    /**
     * Upper bound, inclusive, of days left that triggers the warning.
     */
    public static final int NOTIFY_DAYS_BEFORE_EXPIRE = 7;
    private LicensingStatus licenseStatus;

    public static void checkIfLicenseIsAboutToExpireAsync() {
        // Each call creates its own executor and watcher, so the status is fetched anew on every
        // call.
        Executors.newSingleThreadExecutor().execute(new LicenseWatcher());
    }

    @Override
    public void run() {
        // wait for a bit until licensing subsystem starts
        delayLicensingSubsystemStart();
        if (!JRebelSettingsState.getSettings().getNotifications()) {
            return;
        }

        // Only the first run on an instance fetches the status. Later checks reuse the cached
        // value.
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
     * An interrupt during the 15-second sleep only prints a trace, and the caller carries on as if
     * the delay had finished.
     */
    public static void delayLicensingSubsystemStart() {
        try {
            TimeAmount.seconds(15).sleep();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits in the background thread until at least some project is opened.
     */
    private Project[] getOpenProjects() {
        while (true) {
            Project[] projects = ProjectManager.getInstance().getOpenProjects();
            if (projects.length > 0) {
                return projects;
            }
            else {
                // waitFiveSeconds swallows interrupts, so this loop keeps polling until a project
                // opens.
                waitFiveSeconds();
            }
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
        if (licenseStatus.license.getLicenseSource() == 1) {
            return;
        }

        int daysLeft = getDaysLeftBeforeExpiration();

        // The upper bound of the range check uses NOTIFY_DAYS_BEFORE_EXPIRE, and the status must
        // still report valid.
        if (daysLeft <= NOTIFY_DAYS_BEFORE_EXPIRE && daysLeft >= 0 && licenseStatus.isValid()) {
            showLicenseAboutToExpirePopup(daysLeft);
        }
    }

    private int getDaysLeftBeforeExpiration() {
        long validUntil = licenseStatus.license.getValidUntil().getTimeInMillis();
        long now = System.currentTimeMillis();
        // toDays truncates toward zero. For example, 36 hours left gives 1, 20 hours left gives 0
        // ("today"), and 20 hours past expiry also gives 0.
        return (int)TimeUnit.MILLISECONDS.toDays(validUntil - now);
    }

    private boolean licenseIsNotFromLicenseServer() {
        int licenseType = licenseStatus.license.getLicenseSource();
        return licenseType != 3;
    }

    private void showLicenseAboutToExpirePopup(int daysLeft) {
        String title;
        if (daysLeft == 0) {
            title = "JRebel license expires today!";
        }
        else {
            // For example, 1 gives "will expire in 1 day!" and 3 gives "will expire in 3 days!".
            title = "JRebel license will expire in " + Integer.toString(daysLeft) + (daysLeft > 1 ? " days!" : " day!");
        }
        // link "Renew" to JREBEL_RENEW_LICENSE and "Enter license" to the license activation action
        String message = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";
        new IdeaBalloon(title, message, org.zeroturnaround.jrebel.ide.common.notifications.Level.WARNING, true).show();
    }
}
