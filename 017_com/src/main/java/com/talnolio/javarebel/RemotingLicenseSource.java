/*
 * Supplies a remote license when the remoting plugin is enabled and the
 * rebel.remoting.uses_ide_license property is not false; otherwise returns null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RemotingLicenseSource implements LicenseSource2 {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  /**
   * Read once at class initialization with a default of true, so later changes to the property
   * have no effect.
   */
  public static final boolean usesIdeLicense = PropertyReader.getBooleanProperty("rebel.remoting.uses_ide_license", true);

  public License getLicense() throws LicenseException {
    logger.info("Trying remoting licensing ..");

    if (!usesIdeLicense) return null;

    if (ConfigurationFactory.getInstance().isPluginEnabled("remoting_plugin")) {
      return LicenseFactory.createRemoteLicense();
    } else {
      logger.info("(remote ide licensing not available)");
      return null;
    }
  }
}
