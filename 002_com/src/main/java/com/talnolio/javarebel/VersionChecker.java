/*
 * Reads a version string from a "jrebel-version" file in the metadata directory and compares it
 * with the running specification version. When the file's version is newer, it prints a console
 * notice, and when the running build is a snapshot older than that version, it sends an IDE
 * warning. Any failure while reading or parsing is logged and swallowed. The package-private
 * constructor lets callers inject the file, version, notifications and logger.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * Checks for JRebel updates
 */
public class VersionChecker {

	private final Version currentVersion;
	private final File versionFile;
	private final IDENotifications notifications;
	private final Logger2 log;

	public VersionChecker() {
		log = Logger2.getLogger("Core");
		File mf = PluginConfig.getMetadataFile();
		if (mf != null) {
			versionFile = new File(mf, "jrebel-version");
		} else {
			versionFile = null;
		}
		currentVersion = Version.parse(PluginConfig.getSpecificationVersion());
		notifications = IDENotificationsFactory.getInstance();
	}

	VersionChecker(File versionFile, Version currentVersion, IDENotifications notifications, Logger2 log) {
		this.log = log;
		this.versionFile = versionFile;
		this.currentVersion = currentVersion;
		this.notifications = notifications;
	}

	public void checkForUpdate() {
		// No metadata directory means there is no file to read, so the check does nothing.
		if (versionFile == null) {
			return;
		}
		try {
			if (versionFile.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(versionFile))));
				try {
					// Only the first line is read and trimmed.
					String newVesion = StringUtils.trim(reader.readLine());
					// Parse version and compare
					boolean updateAvailable = currentVersion.compareVersions(Version.parse(newVesion)) < 0;
					String updateSite = "https://vendor.example/download/";
					if (updateAvailable) {
						log.infoToConsole("");
						log.infoToConsole("A newer version '" + newVesion + "' is available for download ");
						log.infoToConsole("from " + updateSite);
						log.infoToConsole("");
					}
					// Called whether or not an update was found; isNightlyOutdated decides whether
					// an IDE warning is sent.
					notifyNewStable(newVesion);
				} finally {
					reader.close();
				}
			}
		} catch (Throwable t) {
			log.error(t);
		}
	}

	private void notifyNewStable(String version) {
		// A null notifications instance skips the IDE warning; the console message has already
		// been printed.
		if (notifications == null) {
			return;
		}
		if (isNightlyOutdated(currentVersion, Version.parse(version))) {
			notifications.notify(	"New JRebel available",
					"You are using the JRebel nightly build (" + currentVersion.toString() + "). "+
					"A new stable version "+version+" is available to download.", 
					IDENotificationLevel.WARN_QUIET,
					IDENotificationType.UPDATE);
		}
	}
	
	public static boolean isNightlyOutdated(Version current, Version stable) {
		// Both conditions are required, so an outdated release build gets only the console message
		// and no IDE warning.
		return current.isSnapshot() && current.compareVersions(stable) < 0;
	}
	
}
