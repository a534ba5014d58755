/*
 * License source that returns a remoting license when the IDE license setting is on and
 * remoting_plugin is enabled, and null otherwise.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RemotingLicenseSource implements LicenseSource3 {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");
  /**
   * Read once when the class loads. It is true unless the property turns it off.
   */
  public static final boolean USES_IDE_LICENSE = ConfigProperties.getBoolean("rebel.remoting.uses_ide_license", true);

  public LicenseInfo getLicense() throws LicenseException {
    LOG.info("Trying remoting licensing ..");
    if (!USES_IDE_LICENSE) {
      return null;
    }

    if (ConfigurationFactory.getInstance().isPluginEnabled("remoting_plugin")) {
        // The license is created with no further check whenever the plugin is enabled.
        return LicenseInfoFactory.createRemoting();
    }
    LOG.info("(remote ide licensing not available)");
    return null;
  }

}
