package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.jrebel.ide.common.IdeInstance;

import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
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

  /**
   * The IDE's statistics start with IntellijMetrics, which reports to remoting metrics classes that
   * stand nowhere in this version; until they are written, nothing is started here.
   */
  @Override
  protected void initIdeStatsSending() {
  }

  @Override
  protected void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback) {
    ApplicationManager.getApplication().invokeLater(() -> callback.onResult(
        Messages.showYesNoDialog(MetricsConsent.getAutoWrappedConsentDialogTextForSwing(), "JRebel", Messages.getQuestionIcon()) == Messages.YES));
  }

  @Override
  protected JRebelPluginUpdate createPluginUpdateCheck() {
    return new JRebelPluginUpdate();
  }

  /** Undoes the IDE's part of start: its notifications are no longer shown as balloons. */
  public void stop() {
    UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
  }
}
