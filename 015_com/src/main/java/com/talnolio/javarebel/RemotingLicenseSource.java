/*
 * Returns a RemoteLicenseInfo that wraps the RemotingLicensingManager singleton when the
 * remoting_plugin plugin is enabled in the configuration. Otherwise it returns null, so a chain
 * can try other sources.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class RemotingLicenseSource implements LicenseSource2 {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  @Override
  public LicenseInfo load() throws LicenseException {
    LOG.info("Trying remoting licensing ..");

    if (ConfigurationFactory.getInstance().isPluginEnabled("remoting_plugin")) {
      return new RemoteLicenseInfo(RemotingLicensingManager.getInstance());
    }

    return null;
  }
}
