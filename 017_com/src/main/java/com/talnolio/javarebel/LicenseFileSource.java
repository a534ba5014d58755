/*
 * Finds a license file among candidate locations, reads its parameters, checks its signature
 * against either of two keys and builds a License from it. Candidates are tried in list order and
 * the first provider that loads a UserLicense wins. If that license then fails reading or
 * verification, getLicense returns null and does not go on to the next file. Any exception while
 * reading, verifying or building is logged and turned into null, so a calling chain can move on to
 * another source.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseFileSource implements LicenseSource2 {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private List licenseFiles = new ArrayList();

  /**
   * Search order: the configured license path first, then client.lic, jrebel.lic and javarebel.lic
   * in the user rebel home, then the same three names in the rebel home directory.
   */
  public LicenseFileSource() {
    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getLicense()));

    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getUserRebelHome(), "client.lic"));
    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getUserRebelHome(), "jrebel.lic"));
    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getUserRebelHome(), "javarebel.lic"));

    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getRebelHomeDir(), "client.lic"));
    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getRebelHomeDir(), "jrebel.lic"));
    licenseFiles.add(new FileLicenseProvider(LicensingSettings.getRebelHomeDir(), "javarebel.lic"));
  }

  /**
   * Limits the search to the one given location.
   */
  public LicenseFileSource(String location) {
    licenseFiles.add(new FileLicenseProvider(location));
  }

  private UserLicense findLicenseFile() {
    for (Iterator it = licenseFiles.iterator(); it.hasNext();) {
      LicenseProvider lp = (LicenseProvider) it.next();
      UserLicense res = lp.loadLicense();
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  public License getLicense() throws LicenseException {
    logger.info("Trying license file licensing ..");

    UserLicense license = findLicenseFile();
    
    if (license == null) {
      return null;
    }

    try {
      LicenseDataReader reader = new LicenseDataReader(license);

      // Parameters are read and logged before the signature is checked; a read failure and a bad
      // signature both end in the catch below and yield null.
      Map params = reader.read();
      logger.info("License information: " + params);

      verifySignature(license);

      return createLicense(LicenseData.create(params), license.getLoadedFromFile());
    }
    catch (Exception e) {
      logger.error("Exception when checking the license file", e);
      return null;
    }
  }


  private void verifySignature(UserLicense license) throws Exception {
    // The license passes when either the primary or the alternate key verifies it. Only when both
    // checks fail is LicenseException thrown, and getLicense catches it.
    if (!FallbackLicenses.verifyLicense(license) && !FallbackLicenses.verifyLicenseWithAltKey(license)) {
      throw new LicenseException("Invalid signature!");
    }
  }

  private License createLicense(LicenseData data, File licenseFile) {
    return LicenseFactory.load(data, licenseFile);
  }
}
