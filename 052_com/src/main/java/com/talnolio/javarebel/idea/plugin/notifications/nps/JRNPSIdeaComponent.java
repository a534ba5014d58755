/*
 * Connects the shared NPS survey shower to IntelliJ. initComponent registers this object as the
 * shower's controller. The shower can then ask it for the plugin version, IDE type, agent core
 * type and remote server count, ask whether a survey can be shown, and have the survey shown as a
 * custom popup.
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

public class JRNPSIdeaComponent implements ApplicationComponent, IdeNPSShower.Controller {

  @Override
  public void initComponent() {
    // Hands this instance to the shower as its controller; the other overridden methods are the
    // callbacks it calls.
    IdeNPSShower.init(10000, this);
  }

  @Override
  public void disposeComponent() {}

  @NotNull
  @Override
  public String getComponentName() {
    return "JRNPSIdeaComponent";
  }

  @Override
  public String getPluginVersion() {
    return JRebelIdeaPlugin.pluginDescriptor().getVersion();
  }

  @Override
  public int getActiveRemoteServerCount() {
    // Counts only instance servers that have sync enabled, not every configured remote server.
    return RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size();
  }

  @Override
  public IDEType getIDEType() {
    return IDEType.INTELLIJ;
  }

  @Override
  public CoreType getCoreType() {
    // Resolves the agent from the path held in the settings; a Griffin agent maps to JREBEL6 and
    // any other agent maps to LEGACY.
    File agentFile = new File(JRebelSettingsState.getRebelPath());
    JRebelIntellij jr = JRebelRunUtils.getJRebel(agentFile);
    return jr.isGriffin() ? CoreType.JREBEL6 : CoreType.LEGACY;
  }

  @Override
  public void doShow(NPSListener npsListener) {
    // Shows the survey as a custom notification on the visible frame that Util finds, and passes
    // the listener on to the wrapper.
    PopupManager.getInstance().create()
      .setCustomNotification(new NPSNotificationWrapper(Util.findVisibleFrame(), npsListener))
      .execute();
  }

  @Override
  public boolean canShow() {
    // False when no project frame is open.
    return WindowManager.getInstance().getAllProjectFrames().length > 0;
  }

}
