/*
 * Activates a JRebel trial license automatically from registration details held by the installed
 * plugin with id IntelliJOptimizer. It proceeds only when that plugin and its detected settings
 * are both present, then builds trial form data from the settings, asks the licensing client to
 * activate if possible, and saves the plugin's version.
 */
package com.talnolio.javarebel.idea.plugin.notifications.o4i;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

public class O4IBasedAutoActivator { 
  public static void tryAutoactivateJRebelLicense() {
    final IdeaPluginDescriptor o4I = getO4IDescriptor();
    final O4ISettings o4Idata = readSettings();
    // Either piece missing means nothing is sent and no version is saved.
    if (o4I == null || o4Idata == null) {
      return;
    }

    TrialRegistrationFormData data = new TrialRegistrationFormData(o4Idata.firstName, o4Idata.lastName, o4Idata.email, o4Idata.phoneNumber, o4Idata.company, o4Idata.installationGUID);
    data.setRegisteredVia("optimizer-for-intellij-auto");
    new JRebelLicensingCLI().autoActivateTrialIfPossible(data);
    OptimizerUtil.saveIntellijOptimizerVersion(o4I.getVersion());
  }

  private static IdeaPluginDescriptor getO4IDescriptor() {
    PluginId id = PluginId.getId("IntelliJOptimizer");
    // Null when no plugin with that id is installed.
    IdeaPluginDescriptor plugin = PluginManager.getPlugin(id);
    return plugin;
  }


  @Nullable
  private static O4ISettings readSettings() {
    try {
      O4ISettings settings = new O4ISettings();
      // Settings that are read but not detected count as absent, the same as a failed read.
      return settings.isDetected()? settings: null;
    } catch (Exception ex) {
      System.err.println("Can't reade settings from O4I plugin"+ex);
      return null;
    }

  }
}
