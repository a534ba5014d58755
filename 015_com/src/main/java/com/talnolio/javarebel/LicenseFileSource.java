/*
 * Loads a license from the first candidate file that yields a UserLicense. It then logs the
 * license data, checks the signature with LicenseVerifier2 and builds a LicenseInfo through
 * LicenseInfoFactory. The no-argument constructor tries three places in order: the configured
 * path, jrebel.lic in the home directory, and jrebel.lic in the JRebel home directory. The other
 * constructor tries only the path it is given. Any failure after a license is found is logged and
 * turned into null.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseFileSource implements LicenseSource2 {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * The order of this list is the search order used by findLicense.
   */
  private List<LicenseFileLocator> licenseFiles = new ArrayList<LicenseFileLocator>();

  public LicenseFileSource() {
    licenseFiles.add(new LicenseFile(LicensingConfig.getLicenseFilePath()));
    licenseFiles.add(new LicenseFile(LicensingConfig.getHomeDirectory(), "jrebel.lic"));
    licenseFiles.add(new LicenseFile(LicensingConfig.getJrebelHomeDirectory(), "jrebel.lic"));
  }

  public LicenseFileSource(String licensePath) {
    licenseFiles.add(new LicenseFile(licensePath));
  }

  private UserLicense findLicense() {
    for (LicenseFileLocator file : licenseFiles) {
      UserLicense license = file.locate();
      if (license != null) {
        return license;
      }
    }

    return null;
  }

  @Override
  public LicenseInfo load() throws LicenseException {
    LOG.info("Trying license file licensing ..");
    UserLicense license = findLicense();
    if (license == null) {
      return null;
    }
    try {
      // The data is parsed and logged before the signature is checked, so unverified contents can
      // appear in the log.
      LicenseData data = new LicenseData(license);
      Map<String, Object> licenseData = data.getData();
      LOG.info("License information: " + licenseData);
      verifySignature(license);
      return createLicense(LicenseData2.fromMap(licenseData), license.getLoadedFromFile());
    }
    catch (Exception e) {
      LOG.error("Exception when checking the license file", e);
      return null;
    }
  }

  private void verifySignature(UserLicense license) throws Exception {
    boolean valid = LicenseVerifier2.verify(license);
    if (!valid) {
      throw new LicenseException("Invalid signature!");
    }
  }

  private LicenseInfo createLicense(LicenseData2 licenseData, File sourceFile) {
    return LicenseInfoFactory.createFromLicenseData(licenseData, sourceFile);
  }
}
