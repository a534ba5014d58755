/*
 * Answers host-environment property queries for the JRebel client with IntelliJ-specific values,
 * through one shared instance created when the class loads. getProperty looks up each value when
 * asked, from the IDE application info, the plugin, the current license info, the JRebel
 * configuration directory or the IDE-wide storage. Properties outside the handled cases give null,
 * and so do the license properties while no license info exists.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.remoting.licensing.LicenseStatusProvider;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

/**
 * Exports available environment data and hides implementation of methods used to retrieve it
 */
public class IntellijEnvironmentOptions implements EnvironmentOptions {

  private static final ApplicationInfo info = ApplicationInfo.getInstance();
  private static EnvironmentOptions instance = new IntellijEnvironmentOptions();

  private IntellijEnvironmentOptions() {
  }

  public static EnvironmentOptions getInstance() {
    return instance;
  }

  public String getProperty(Property property) {
    // Fetched before the switch for every property, even those that do not use it.
    Licensing.SDKLicenseInfo licenseInfo = LicenseStatusProvider.getInstance().getLicenseInfo();
    switch (property) {
      case PROPERTY_IDE:
        return "intellij";
      case PROPERTY_IDE_PRODUCT:
        return info.getBuild().getProductCode();
      case PROPERTY_IDE_VERSION:
        // For example, major version 2017 and minor version 3 give "2017.3".
        return info.getMajorVersion() + "." + info.getMinorVersion();
      case PROPERTY_IDE_PLUGIN_VERSION:
        return JRebelIdeaPlugin.getVersion();
      case PROPERTY_LICENSE_GUID:
        return licenseInfo != null ? licenseInfo.getGuid() : null;
      case PROPERTY_LICENSE_SOURCE:
        return licenseInfo != null ? licenseInfo.getSourceAsString() : null;
      case PROPERTY_LICENSE_TYPE:
        return licenseInfo != null ? licenseInfo.getTypeAsString() : null;
      case PROPERTY_REBEL_CONFIG_DIR:
        File configurationDirectory = JRebelConfiguration.getConfigurationDirectory();
        if (configurationDirectory != null) {
          return configurationDirectory.getPath();
        }
        return null;
      case PROPERTY_SYNC_AUTOMATICALLY:
        // Returned as the raw stored string, not parsed into a boolean.
        return IdeInstance.getInstance().storage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers");
    }
    // Reached for any property without a case above, since the switch has no default.
    return null;
  }
}
