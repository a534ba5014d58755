/*
 * Searches license file locations in a fixed order and takes the first file that loads. It logs
 * the file's attributes, checks the signature against a primary and a secondary key, and turns the
 * file into LicenseInfo. Any failure after a file is found is logged and reported as null, so the
 * caller can go on to another source.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseFileSource implements LicenseSource3 {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  private List<LicenseSource> licenseFiles;

  /**
   * The order matters: the configured license path comes first, then the work dir, then the home
   * dir, and each dir tries client.lic, jrebel.lic and javarebel.lic in turn.
   */
  public LicenseFileSource() {
    this.licenseFiles = new ArrayList<LicenseSource>();
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getLicense()));
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getWorkDir(), "client.lic"));
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getWorkDir(), "jrebel.lic"));
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getWorkDir(), "javarebel.lic"));

    licenseFiles.add(new FileLicenseSource(LicenseSettings.getHomeDir(), "client.lic"));
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getHomeDir(), "jrebel.lic"));
    licenseFiles.add(new FileLicenseSource(LicenseSettings.getHomeDir(), "javarebel.lic"));
  }

  /**
   * Only the given path is searched.
   */
  public LicenseFileSource(String licensePath) {
    this.licenseFiles = new ArrayList<LicenseSource>();
    licenseFiles.add(new FileLicenseSource(licensePath));
  }

  private UserLicense findLicenseFile() {
    for (LicenseSource licensePath : licenseFiles) {
      // The search stops at the first file that loads. Later files are not tried, even if this one
      // then fails its signature check.
      UserLicense lic = licensePath.loadLicense();
      if (lic != null) {
        return lic;
      }
    }
    return null;
  }

  public LicenseInfo getLicense() throws LicenseException {
    LOG.info("Trying license file licensing ..");

    UserLicense license = findLicenseFile();
    if (license == null) {
      return null;
    } else {
      try {
        Map<String, String> licenseValues = new LicenseAttributeReader(license).read();
        // Attributes are logged before the signature is checked, so unverified values can appear
        // in the log.
        LOG.info("License information: " + licenseValues);
        verifySignature(license);
        return toLicense(LicenseData.create(licenseValues), license.getLoadedFromFile());
      } catch (Exception e) {
        LOG.error("Exception when checking the license file", e);
      }
    }
    return null;
  }

  private void verifySignature(UserLicense license) throws Exception {
    // The secondary key is tried only when the primary key fails.
    if (!(FallbackLicenseStore.verifyWithPrimaryKey(license) ||
        FallbackLicenseStore.verifyWithSecondaryKey(license)))
      throw new LicenseException("Invalid signature!");
  }

  private LicenseInfo toLicense(LicenseData data, File loadedFromFile) {
    return LicenseInfoFactory.create(data, loadedFromFile);
  }
}
