package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public class IntellijCommonStartup extends CommonStartup {

  /**
   * Every common user notification is shown as an IDE balloon.
   */
  private final UserNotificationRenderer renderer = new UserNotificationRenderer() {

    @Override
    public void renderNotification(UserNotifications source, Notification notification) {
      IdeaBalloon.show(notification);
    }
  };


  @Override
  protected UserNotificationRenderer getUserNotificationRenderer() {
    return renderer;
  }

  @Override
  protected void initJRebelClientAdapter() {
    IntellijJRebelClientAdapter.init();
  }

  @Override
  protected IdeInstance createAndGetIdeInstance() {
    return new IntelliJInstallation();
  }

  @Override
  protected void initJvmCache() {
    // initialize JVM cache for JVM detection
    DetectJVM.initJVMCache();
  }

  @Override
  protected void startNewVersionCheck() {
    // The plugin version is taken from the legacy JRebel version string and parsed again into a
    // Version.
    Version pluginVersion = new Version(JRebelIntegration.getInstance().getLegacyJRebel().getVersion().toString());
    final ApplicationInfo info = ApplicationInfo.getInstance();
    // All IDE details are read on the calling thread before scheduling, and the timer task only
    // uses this DTO.
    final JRebelPluginUpdate.IdeInstallationDTO ideInstallationDto = new JRebelPluginUpdate.IdeInstallationDTO(
        JRebelPluginUpdate.Platform.INTELLIJ,
        info.getMajorVersion() + '.' + info.getMinorVersion(),
        info.getVersionName(),
        info.getApiVersion(),
        pluginVersion);
    // A daemon timer never keeps the JVM alive. The check runs once, 30000 ms (30 s) after
    // startup.
    Timer timer = new Timer("rebel-ide-update", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        JRebelPluginUpdate jpu = new JRebelPluginUpdate(ideInstallationDto);
        jpu.startNewVersionCheck();
      }
    }, 30000);
  }
}
