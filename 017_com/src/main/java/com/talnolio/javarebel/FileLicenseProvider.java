package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileLicenseProvider implements LicenseProvider {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");
  
  private File licenseFile;
  
  public FileLicenseProvider(String licenseFile) {
    // A null path leaves licenseFile null, which loadLicense() treats as no license.
    this.licenseFile = (licenseFile != null) ? new File(licenseFile) : null;
  }
  
  public FileLicenseProvider(File rebelSettingsDir, String filename) {
    licenseFile = new File(rebelSettingsDir, filename);
  }
  
  public UserLicense loadLicense() {
    if (licenseFile != null) {
      logger.log("Attempting to load license file from: " + licenseFile.getAbsolutePath());
      if (licenseFile.exists()) {
        return readLicense(licenseFile);
      }
    }
    return null;
  }

  private UserLicense readLicense(File file) {
    try {
      // Try to load license.
      UserLicense license = UserLicense.loadInstance(file);
      logger.log("Found a license file: " + file.getAbsolutePath());
      return license;
    } catch (Throwable e) {
      logger.error("Could not read license from '" + file.getAbsolutePath() + "'", e);
      return null;
    }
  }
}
