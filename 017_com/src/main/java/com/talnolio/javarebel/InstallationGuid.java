/*
 * Resolves the installation GUID once, during static initialization, and keeps it for the life of
 * the class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class InstallationGuid {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private static final String installationGuid;

  static {
    // When no GUID is stored, InstallationGuidStore is imported into the preferences to generate
    // and log one, and the value is read again. Otherwise the existing GUID is logged here.
    String guid = LicensePreferences.getInstallationGuid();
    if (guid == null) {
      InstallationGuidStore preferencesSource = new InstallationGuidStore();
      PropertyStore.importPreferences(preferencesSource);
      guid = LicensePreferences.getInstallationGuid();
    } else {
      logger.log("Current installation GUID is " + guid);
    }
    installationGuid = guid;
  }

  /**
   * Triggers the static initialization of this class.
   */
  public static void init() {
  }

  public static String getInstallationGuid() {
    return installationGuid;
  }

  /**
   * Package-private so that InstallationGuidStore logs through the same Licensing logger.
   */
  static Logger getLogger() {
    return logger;
  }

}
