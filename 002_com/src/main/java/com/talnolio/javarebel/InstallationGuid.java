package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * A GUID (globally unique identifier) that can be used to identify the installation for licensing purposes.
 */
public class InstallationGuid {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

	/**
	 * Read during class initialization. This is why the empty initialize() is enough to load the
	 * GUID.
	 */
	private static volatile String installationGuid = loadInstallationGuid();

	private static String loadInstallationGuid() {
		String guid = ActivationManager.getInstance().readInstallationGuid();
		// With no stored GUID, a new one is reset and then read back. Only an existing GUID is
		// logged.
		if (guid == null) {
			ActivationManager.getInstance().resetInstallationGuid();
			guid = ActivationManager.getInstance().readInstallationGuid();
		} else {
			logger.info("Current installation GUID is " + guid);
		}
		return guid;
	}

	/**
	 * Calling this forces the class to load, and with it the installation GUID.
	 */
	public static void initialize() {
	}

	/** @return The most recent installation GUID. */
	public static String getGuid() {
		return installationGuid;
	}

	/**
	 * Replaces the current installation GUID. A {@code null} or empty GUID is ignored with a warning.
	 *
	 * @param guid A non-null, non-empty GUID.
	 */
	public static void setInstallationGuid(String guid) {
		// The value is stored before the field is updated. Being volatile, the field is seen by
		// other threads as soon as it is written.
		if (guid != null && !guid.isEmpty()) {
			ActivationManager.getInstance().storeInstallationGuid(guid);
			installationGuid = guid;
		} else {
			logger.warn("Replace installation GUID: unset. Installation GUID will not be updated.");
		}
	}

}
