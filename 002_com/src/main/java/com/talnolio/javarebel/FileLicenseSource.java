/*
 * Loads a user license from a file on disk. load returns null when no path was given or the file
 * does not exist. When reading fails, the error is logged and null is returned instead of an
 * exception.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class FileLicenseSource implements UserLicenseSource {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final File licenseFile;

  /**
   * A null path leaves licenseFile null, so load returns null without logging any attempt.
   */
  public FileLicenseSource(String licensePath) {
    this.licenseFile = licensePath != null ? new File(licensePath) : null;
  }

  /**
   * Resolves the file name against the config directory.
   */
  public FileLicenseSource(File configDir, String file) {
    this.licenseFile = new File(configDir, file);
  }

  @Override
  public UserLicense load() {
    if (licenseFile != null) {
      LOG.info("Attempting to load license file from: " + licenseFile.getAbsolutePath());
      if (licenseFile.exists()) {
        return readLicense(licenseFile);
      }
    }
    return null;
  }

  /**
   * Any exception from UserLicense.loadInstance is logged with the absolute path and turned into
   * null.
   */
  private UserLicense readLicense(File file) {
    try {
      return UserLicense.loadInstance(file);
    } catch (Exception e) {
      LOG.error("Could not read license from '" + file.getAbsolutePath() + "'", e);
      return null;
    }
  }
}
