/*
 * Application component that, once initialized, registers itself with IdeNPSShower as the
 * controller that supplies plugin and environment facts and opens the NPS prompt. The shower can
 * read the plugin version, the number of sync-enabled remote servers, the IDE type and the JRebel
 * core type. canShow reports whether any project frame is open. doShow wraps the given listener in
 * an NPSNotificationWrapper, parented to a visible frame, and queues it through PopupManager.
 */
package com.talnolio.javarebel.idea.plugin.notifications.nps;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.nps.IdeNPSShower;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;

/**
 * Covers behaviour for NPS prompt.
 */
public class NPSIdeaComponent implements ApplicationComponent, IdeNPSShower.Controller {
  @Override
  public void initComponent() {
    IdeNPSShower.init(10000, this);
  }

  @Override
  public void disposeComponent() {}

  @NotNull
  @Override
  public String getComponentName() {
    return NPSIdeaComponent.class.getSimpleName();
  }

  @Override
  public String getPluginVersion() {
    return JRebelIdeaPlugin.pluginDescriptor().getVersion();
  }

  @Override
  public int getActiveRemoteServerCount() {
    return RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size();
  }

  @Override
  public IDEType getIDEType() {
    return IDEType.INTELLIJ;
  }

  @Override
  public CoreType getCoreType() {
    JRebelIntellij jRebel = JRebelRunUtils.getJRebel(new File(JRebelSettingsState.getRebelPath()));
    // The core type comes from the JRebel install at the configured rebel path: a Griffin build
    // reports JREBEL6 and anything else reports LEGACY.
    return jRebel.isGriffin() ? CoreType.JREBEL6 : CoreType.LEGACY;
  }

  @Override
  public void doShow(NPSListener npsListener) {
    // The listener goes into the wrapper, which reports the show and then either a cancel or the
    // chosen rating back to it.
    PopupManager.getInstance().create().setCustomNotification(new NPSNotificationWrapper(Util.findVisibleFrame(), npsListener)).execute();
  }

  @Override
  public boolean canShow() {
    // With no project frame open this returns false.
    return WindowManager.getInstance().getAllProjectFrames().length > 0;
  }
}
