/*
 * Handles link clicks in plugin notifications by turning the link's description into an action,
 * and reacts only to ACTIVATED events. CommonCommandHandler first decides whether to expire the
 * notification and then gets the first chance at the command. After that, fixed command names,
 * compared ignoring case, open settings pages, tool windows, dialogs or plugin updates.
 * BalloonAction commands run next, and any other link with a URL opens in the browser. Commands
 * that need a project resolve it from the balloon or from the clicked component's data context,
 * and one shared listener instance is created lazily.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleWindowFactory;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuide;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import java.awt.Component;
import java.util.Objects;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class PopupListener implements NotificationListener {

  private static final Log log = Log.getInstance(PopupListener.class);

  /**
   * Created lazily under the class lock in instance(); the listener keeps no per-notification
   * state, so one object serves every notification.
   */
  private static PopupListener instance;

  public static synchronized PopupListener instance() {
    if (instance == null) {
      instance = new PopupListener();
    }
    return instance;
  }

  private PopupListener() {}

  @NotNull
  private static Project getProjectForEvent(Notification notification, HyperlinkEvent e) {
    if (notification instanceof IdeaBalloon) {
      Project p = ((IdeaBalloon) notification).getProject();
      if (p != null) {
        return p;
      }
    }
    Component sourceComponent = null;
    // The input event's component is used first. The event source is used only if it is a
    // Component; otherwise the data context is asked for with a null component.
    if (e.getInputEvent() != null) {
      sourceComponent = e.getInputEvent().getComponent();
    }
    else if (e.getSource() instanceof Component) {
      sourceComponent = (Component)e.getSource();
    }
    final DataContext dataContext = DataManager.getInstance().getDataContext(sourceComponent);
    final Project p = dataContext.getData(CommonDataKeys.PROJECT);

    // Throws NullPointerException, with the event and component in the message, when no project is
    // found, so commands that need a project fail instead of acting on null.
    return Objects.requireNonNull(p,
                                  "Event " + e +
                                  " sourceComponent=" + sourceComponent +
                                  " Project is null");
  }

  public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      String command = e.getDescription();
      // Dismissal is decided apart from handling, so a command can both expire the notification
      // and still be dispatched below.
      if (CommonCommandHandler.shouldDismissNotification(command)) {
        notification.expire();
      }
      // Commands the shared handler accepts skip every plugin-specific check below.
      if (CommonCommandHandler.handle(command)) {
        log.debug("Used {} to handle {}", CommonCommandHandler.class.getSimpleName(), command);
      }
      else if ("openUpdatePageRelease".equalsIgnoreCase(command)) {
        PluginUtil.updatePluginToLatestStable(getProjectForEvent(notification, e));
      }
      else if ("openUpdatePageNightly".equalsIgnoreCase(command)) {
        PluginUtil.updatePluginToLatestNightly(getProjectForEvent(notification, e));
      }
      else if ("openAdvancedPage".equalsIgnoreCase(command)) {
        ShowSettingsUtil.getInstance().showSettingsDialog(getProjectForEvent(notification, e), AdvancedConfigurable.class);
      }
      else if ("openLicenseActivation".equalsIgnoreCase(command)) {
        // License activation and the "#options" page open without resolving a project, so they
        // work even when no project can be found for the event.
        ActivateAction.open();
      }
      else if ("openLicenseActivationEnterLicense".equalsIgnoreCase(command)) {
        ActivateAction.open();
      }
      else if ("openSetupGuide".equalsIgnoreCase(command)) {
        SetupGuide.forProject(getProjectForEvent(notification, e)).show();
      }
      else if ("#options".equalsIgnoreCase(command)) {
        StartupConfigurable.open();
      }
      else if ("openRemotingServers".equalsIgnoreCase(command) || "openRemotingServersList".equalsIgnoreCase(command)) {
        ShowSettingsUtil.getInstance().showSettingsDialog(getProjectForEvent(notification, e), RemoteServersConfigurable.class);
      }
      else if ("openProjectListPage".equalsIgnoreCase(command)) {
        JRebelModulesWindowFactory.openJRebelModulesWindow(getProjectForEvent(notification, e));
      }
      else if ("openJRebelConsole".equalsIgnoreCase(command)) {
        IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(getProjectForEvent(notification, e), true);
      }
      else if ("openSupportDialog".equalsIgnoreCase(command)) {
        SupportAction.openDialog(getProjectForEvent(notification, e));
      }
      else if (BalloonAction.isAction(command)) {
        BalloonAction.run(command);
      }
      else if (e.getURL() != null) {
        WebLink.browse(e.getURL().toString());
      }
    }
  }

}
