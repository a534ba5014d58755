/*
 * Tries to activate a JRebel trial from the data kept by the installed plugin whose id is
 * "IntelliJOptimizer". Activation proceeds only when that plugin is installed and its settings are
 * detected. It fills a trial registration form from those settings, marks it as auto-registered,
 * hands it to licensing to activate if possible, and then saves the plugin's version. Errors while
 * reading the settings are printed to stderr, and activation is skipped.
 */
package com.talnolio.javarebel.idea.plugin.notifications.o4i;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

public class O4IBasedAutoActivator {

  public static void tryAutoactivateJRebelLicense() {
    IdeaPluginDescriptor o4I = getO4IDescriptor();

    O4ISettings o4Idata = readSettings();

    // Both are required; if either is missing, nothing is activated and no version is saved.
    if (o4I != null && o4Idata != null) {
      JRebelIntegration jrIntegration = JRebelIntegration.getInstance();
      TrialRegistrationFormData data = new TrialRegistrationFormData(o4Idata.firstName, o4Idata.lastName,o4Idata.email,o4Idata.phoneNumber,o4Idata.company,o4Idata.installationGUID);
      data.setRegisteredVia("optimizer-for-intellij-auto");

      jrIntegration.getLicensing().autoActivateTrialIfPossible(data);
      
      OptimizerUtil.saveIntellijOptimizerVersion(o4I.getVersion());
    }
  }

  private static IdeaPluginDescriptor getO4IDescriptor() {
    IdeaPluginDescriptor result = null;

    PluginId id = PluginId.getId("IntelliJOptimizer");
    if (id != null) {
      result = PluginManager.getPlugin(id);
    }
    return result;
  }

  @Nullable
  private static O4ISettings readSettings() {
    try {
      O4ISettings settings = new O4ISettings();
      // Settings that construct fine but are not detected count the same as unreadable ones: null.
      return settings.isDetected() ? settings : null;
    } catch (Exception ex) {
      System.err.println("Can't reade settings from O4I plugin" + ex);
      return null;
    }
  }
}
