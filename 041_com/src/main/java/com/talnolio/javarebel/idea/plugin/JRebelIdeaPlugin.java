/*
 * Application-level component that sets up the plugin's notification UI and license handling when
 * the IDE starts it. initComponent prepares balloons, the notification renderer and the license
 * notifier, then registers itself with Watcher, and disposeComponent removes the same listener.
 * Each license change re-initializes the default JRebel configuration from the path held in the
 * settings component.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.IdeaUserNotificationRenderer;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class JRebelIdeaPlugin implements ApplicationComponent, Watcher.Listener {
  public void initComponent() {
    IdeaBalloon.init();
    // Constructed only for its side effects; the instance is not kept.
    new IdeaUserNotificationRenderer();
    LicenseNotifier.init(IDEContextType.IDEA, JRebelIntegration.getInstance());
    Watcher.listenForLicenseChange(this);
  }

  public void disposeComponent() {
    Watcher.removeLicenseChangeListener(this);
  }

  @NotNull
  public String getComponentName() {
    return "JRebelIdeaPlugin";
  }

  /**
   * newStatus is ignored, and the configuration is reread from the current rebel path on every
   * change.
   */
  public void licenseStatusChanged(LicensingStatus newStatus) {
    JRebelConfiguration.getDefault().reinit(new File(JRebelSettingsComponent.getInstance().getRebelPath()));
  }
}
