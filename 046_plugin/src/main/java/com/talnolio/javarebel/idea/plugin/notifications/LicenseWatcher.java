/*
 * Waits in the background until at least one project is open, then warns the user once if the
 * current license expires within a week. The worker registers a licensing listener and also feeds
 * it the last known status right away. The first status with a valid license type unregisters the
 * listener and hands the status to a helper. The helper filters out server licenses and licenses
 * without an expiry date, counts the days left and sends a licensing warning with renew and
 * enter-license links.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseWatcher implements Runnable {

	/**
	 * Inclusive upper bound in days: a license with 0 to 7 whole days left triggers the warning.
	 */
	private static final int NOTIFY_DAYS_BEFORE_EXPIRE = 7;

	/**
	 * Kept in a field so the anonymous listener can unregister itself on its first useful
	 * callback.
	 */
	private Watcher.Listener listener;

	public static void checkIfLicenseIsAboutToExpireAsync() {
		// A new single-thread executor runs the watcher, so the possibly blocking wait in run
		// never holds up the caller's thread.
		Executors.newSingleThreadExecutor().execute(new LicenseWatcher());
	}

	@Override
	public void run() {
		waitUntilHasOpenProjects();

		listener = new Watcher.Listener() {
			@Override
			public void licenseStatusChanged(LicensingStatus status) {
				// no checks with intermediate states

				if (!status.hasValidLicenseType()) {
					return;
				}

				// Removing the listener before showing means later status changes cannot produce
				// further warnings from this watcher.
				Watcher.removeLicenseChangeListener(listener);

				LicenseExpiryShower licenseExpiryShower = new LicenseExpiryShower(status);
				licenseExpiryShower.show();
			}
		};
		// Registering before the direct call below means a change that arrives in between is not
		// lost.
		Watcher.listenForLicenseChange(listener);

		// feed the listener the current state right away
		listener.licenseStatusChanged(Watcher.getLastLicensingStatus());
	}

	private void waitUntilHasOpenProjects() {
		// Open projects are checked first, so the latch and listener are only set up when nothing
		// is open yet.
		Project[] projects = ProjectManager.getInstance().getOpenProjects();
		if (projects.length > 0) {
			return; // we have open projects already!
		}

		// but if we haven't, we'll have to wait a little
		final CountDownLatch latch = new CountDownLatch(1); // even if we get multiple signals we'll resume only once

		ProjectManager.getInstance().addProjectManagerListener(new ProjectManagerAdapter() {
			public void projectOpened(Project project){
				latch.countDown();
			}
		});

		try {
			latch.await(); // and now block...
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored, and run ends with an unchecked exception before any
			// licensing listener is registered.
			throw new IllegalStateException(e);
		}
	}

	private static class LicenseExpiryShower {

		private final LicensingStatus licenseStatus;

		private LicenseExpiryShower(LicensingStatus licenseStatus) {
			this.licenseStatus = licenseStatus;
		}

		public void show() {
			// only non-server licenses of a valid type that have an expiry date are checked
			if (!licenseStatus.hasValidLicenseType() || licenseStatus.hasServerLicense() || !licenseHasExpirationDate()) {
				return;
			}

			checkLicenseExpirationDateAndShowPopupIfNeeded();
		}

		private boolean licenseHasExpirationDate() {
			Calendar expirationDate = licenseStatus.license.getValidUntil();
			return expirationDate != null;
		}

		private void checkLicenseExpirationDateAndShowPopupIfNeeded() {
			int daysLeft = getDaysLeftBeforeExpiration();

			// Example: an expiry date 3 days away gives 3, so a valid status shows the popup; 8
			// days away is above the bound and is skipped.
			if (daysLeft <= NOTIFY_DAYS_BEFORE_EXPIRE && daysLeft >= 0 && licenseStatus.isValid()) {
				showLicenseAboutToExpirePopup(daysLeft);
			}
		}

		private int getDaysLeftBeforeExpiration() {
			// The null check on this date is done in show, so this is only reached when an expiry
			// date exists.
			long expiryDateTimeMilis = licenseStatus.license.getValidUntil().getTimeInMillis();
			long timeNowMillis = System.currentTimeMillis();
			// toDays truncates toward zero, so a difference of 36 hours counts as 1 day.
			long diff = expiryDateTimeMilis - timeNowMillis;

			// now convert millis to days
			return (int) TimeUnit.MILLISECONDS.toDays(diff);
		}

		private void showLicenseAboutToExpirePopup(int daysLeft) {
			String daysLeftStr = Integer.toString(daysLeft);

			String header;
			if (daysLeft == 0) {
				header = "JRebel license expires today!";
			} else {
				// A day count of 1 gives "will expire in 1 day!", and 2 or more use "days!".
				header = "JRebel license will expire in " + daysLeftStr + (daysLeft > 1 ? " days!" : " day!");
			}

			String link1 = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a>";
			// Unlike the renew link, this target is a plain name and not a web address.
			String link2 = "<a href=\"openLicenseActivationEnterLicense\">enter license.</a>";
			String text = new StringBuilder().append(link1).append(" or ").append(link2).toString();

			UserNotifications.getInstance()
					.startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
					.setMessage(new HtmlMessageProducer(header, text))
					.send();
		}

	}

}
