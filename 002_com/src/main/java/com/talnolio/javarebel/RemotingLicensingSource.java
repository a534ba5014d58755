/*
 * Offers a remoting-backed license only when the remoting plugin is enabled. It wraps the
 * RemotingLicensingManager singleton in a RemoteLicenseInfo and returns null otherwise.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class RemotingLicensingSource implements LicensingSource {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  @Override
  public LicenseInfo getLicense() {
    logger.info("Trying remoting licensing ..");

    // used only if the remoting plugin is enabled
    boolean remotingEnabled = ConfigurationFactory.getInstance().isPluginEnabled("remoting_plugin");
    // null makes CompositeLicensingSource log and move on to the next source.
    if (!remotingEnabled) return null;

    return new RemoteLicenseInfo(RemotingLicensingManager.getInstance());
  }

}
