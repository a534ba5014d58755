/*
 * Loads the first license file it can find from a list of candidates and converts it into a
 * properties map. It then rejects the RebelSuite and XRebel products, checks the file's signature
 * and builds a LicenseInfo. Returns null when no file loads or on any unexpected error. A
 * LicensingException is passed on to the caller.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Class to load and validate licenses stored in files.
 */
public class LicenseFileSource implements LicensingSource {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");
  /**
   * List order is the search order, and the first candidate whose load is non-null wins.
   */
  private List<UserLicenseSource> licenseFiles = new ArrayList<UserLicenseSource>();

  /**
   * Creates a source that checks the default license file locations.
   */
  public LicenseFileSource() {
    // Default search order is the configured license path, then jrebel.lic in the rebel home
    // directory, then jrebel.lic in the jar directory.
    licenseFiles.add(new FileLicenseSource(LicensingConfig.getLicense()));
    licenseFiles.add(new FileLicenseSource(LicensingConfig.getRebelHomeDir(), "jrebel.lic"));
    licenseFiles.add(new FileLicenseSource(LicensingConfig.getRebelJarDir(), "jrebel.lic"));
  }

  public LicenseFileSource(String path) {
    licenseFiles.add(new FileLicenseSource(path));
  }

  private UserLicense findLicense() {
    for (UserLicenseSource source : licenseFiles) {
      UserLicense userLicense = source.load();
      if (userLicense != null) {
        return userLicense;
      }
    }
    return null;
  }

  @Override
  public LicenseInfo getLicense() throws LicensingException {
    logger.info("Trying license file licensing ..");

    UserLicense userLicense = findLicense();
    if (userLicense == null) return null;

    try {
      Map<String, String> map = new LicenseMap(userLicense).getLicenseMap();
      logger.info("License information: " + map);
      LicenseProperties license = LicenseProperties.create(map);

      // The product checks run before signature verification. So a RebelSuite or XRebel file is
      // rejected with a message even if its signature is bad.
      rejectRebelSuite(license);
      rejectXRebel(license);

      verifySignature(userLicense);

      return createLicense(license, userLicense.getLoadedFromFile());
    } catch (LicensingException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Exception when checking the license file", e);
      return null;
    }
  }

  private void rejectXRebel(LicenseProperties license) throws LicensingException {
    if ("XRebel".equals(license.getProduct())) {
      // Activation is cancelled before the exception is thrown.
      ActivationManager.getInstance().cancelActivation();
      throw new LicensingException("Cannot activate JRebel using a XRebel license.");
    }
  }

  private void rejectRebelSuite(LicenseProperties license) throws LicensingException {
    if ("RebelSuite".equals(license.getProduct())) {
      throw new LicensingException("This license can only be used with the License Server.");
    }
  }

  private void verifySignature(UserLicense userLicense) throws Exception {
    if (!LicenseSignatureVerifier.verify(userLicense)) {
      throw new Exception(new String(Base64Decoder.decode("SW52YWxpZCBzaWduYXR1cmUh")));
    }
  }

  private LicenseInfo createLicense(LicenseProperties license, File loadedFromFile) {
    return LicenseInfoFactory.createFromProperties(license, loadedFromFile);
  }

}
