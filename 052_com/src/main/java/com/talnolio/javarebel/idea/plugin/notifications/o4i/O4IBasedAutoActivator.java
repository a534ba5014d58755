package com.talnolio.javarebel.idea.plugin.notifications.o4i;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

public class O4IBasedAutoActivator {

  /**
   * Detects O4I and triggers trial activation automatically
   * based on the registration information
   */
  public static void tryAutoactivateJRebelLicense() {
    IdeaPluginDescriptor o4iPluginDescriptor = getO4IDescriptor();
    O4ISettings o4iData = readSettings();
    // Does nothing unless the plugin is installed and its settings file holds the
    // IntellijOptimizer component.
    if (o4iPluginDescriptor != null && o4iData != null) {
      JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
      TrialRegistrationFormData data = new TrialRegistrationFormData(o4iData.firstName, o4iData.lastName, o4iData.email, o4iData.phoneNumber, o4iData.company, o4iData.installationGUID);

      // This tag marks the trial registration as automatic.
      data.setRegisteredVia("optimizer-for-intellij-auto");
      // A trial is registered only where registration is available and the user never activated;
      // the licence server decides on it as for a trial started by hand.
      if (licensing.isTrialRegistrationAvailable() && !licensing.hasUserEverActivated(licensing.getLicensingStatus())) {
        licensing.registerTrial(data);
      }
      // Saved after the activation attempt whatever its outcome, because the result of
      // registerTrial is not checked.
      OptimizerUtil.saveIntellijOptimizerVersion(o4iPluginDescriptor.getVersion());
    }
  }

  private static IdeaPluginDescriptor getO4IDescriptor() {
    PluginId id = PluginId.getId("IntelliJOptimizer");
    return PluginManager.getPlugin(id);
  }

  @Nullable
  private static O4ISettings readSettings() {
    // Any failure while reading is printed to stderr and treated as not detected.
    try {
      O4ISettings o4iSettings = new O4ISettings();
      return o4iSettings.isDetected() ? o4iSettings : null;
    } catch (Exception e) {
      System.err.println("Can't reade settings from O4I plugin" + e);
    }
    return null;
  }
}
