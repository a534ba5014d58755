/*
 * Holds the application-wide JRebel clients for the IDE plugin and also serves as the licensing
 * source. On component init, refresh builds two JRebelIntellij instances: one from the legacy
 * embedded agent file and one from the file named by getGriffinAgentPath. It then syncs the proxy
 * flag. Callers reach the clients through getInstance and the two getters, which return null until
 * refresh succeeds.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.LicenseServerUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;

public class JRebelIntegration implements ApplicationComponent, LicensingGetter {

  Log log = LoggerManager.getInstance().getLogger("Intellij UI");
  private JRebel jRebel;
  private JRebel griffin;

  public static JRebelIntegration getInstance() {
    return (JRebelIntegration) ApplicationManager.getApplication().getComponent(JRebelIntegration.class);
  }

  public void initComponent() {
    refresh();
  }

  /**
   * Any exception is logged, not thrown, and the remaining steps in the try are skipped. For
   * example, if building griffin fails, jRebel is already replaced, griffin keeps its earlier
   * value (possibly null), and proxy state is not refreshed.
   */
  public void refresh() {
    try {
      jRebel = new JRebelIntellij(getEmbeddedJrebelToEnsureLicensingApiDoesNotDiffer());
      griffin = new JRebelIntellij(getGriffinFromPath());
      refreshIdeProxyState();
    } catch (Exception e) {
      log.error(e);
    }
  }

  private File getEmbeddedJrebelToEnsureLicensingApiDoesNotDiffer() {
    return new File(EmbeddedJRebelPath.getLegacyAgentPath());
  }

  public void refreshIdeProxyState() {
    // Reads the passProxySettings value, cast to Boolean, to choose between enabling and disabling
    // the proxy in LicenseServerUtils. Calling this again after the setting changes re-applies it.
    if ((Boolean) JRebelConfiguration.getDefault().passProxySettings().getValueOrDefault()) {
      LicenseServerUtils.enableProxy();
    } else {
      LicenseServerUtils.disableProxy();
    }
  }

  @Override
  public JRebelLicensing getLicensing() {
    return JRebelLicensing.getInstance();
  }

  @Override
  public JRebelLicensing getLicensing2() {
    return getLicensing();
  }

  public JRebel getJRebel() {
    return this.jRebel;
  }

  public JRebel getGriffin() {
    return this.griffin;
  }

  /**
   * Only jRebel is cleared here; griffin keeps its reference.
   */
  public void disposeComponent() {
    // for GC
    this.jRebel = null;
  }

  @NotNull
  public String getComponentName() {
    return JRebelIntegration.class.getSimpleName();
  }

  private File getGriffinFromPath() {
    return new File(EmbeddedJRebelPath.getGriffinAgentPath());
  }

}
