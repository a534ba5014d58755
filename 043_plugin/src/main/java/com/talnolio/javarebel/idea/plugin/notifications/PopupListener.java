/*
 * Turns clicks on notification links into IDE actions. Only activation events count: the
 * notification is expired and the link's description is used as a command. CommonCommandHandler
 * gets the first try, then fixed command names are compared case-insensitively, then
 * BalloonAction, and a link with a URL is opened in the browser as the last resort. The two update
 * commands call PluginsAdvertiser.installAndEnablePlugins through reflection for this plugin's id,
 * each with its own fallback when that call fails.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginsAdvertiser;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.actions.OpenAdvancedSettingsAction;
import com.talnolio.javarebel.idea.plugin.actions.RemoteServersAction;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.RebelRemoteLogWindowFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Listens to popup events and performs the actions.
 */
public class PopupListener implements NotificationListener {

  private static final Log log = Log.getInstance(PopupListener.class);

  private static PopupListener instance;

  /**
   * Created lazily under the class lock, so every notification shares one listener.
   */
  public synchronized static PopupListener instance() {
    if (instance == null) {
      instance = new PopupListener();
    }
    return instance;
  }

  @Override
  public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
    // Hover enter and exit events are ignored; only clicks act.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Expired before the command runs, so the notification closes even if the command throws.
      notification.expire();
      String command = e.getDescription();

      // A command that CommonCommandHandler accepts never reaches the names below, even when one
      // of them matches.
      if (CommonCommandHandler.handle(command)) {
        log.debug("Used {} to handle {}", CommonCommandHandler.class.getSimpleName(), command);
        
      } else if ("openUpdatePageRelease".equalsIgnoreCase(command)) {
        try {
          openPluginUpdatePage();
        } catch (Exception ex) {
          // Any exception from the reflective call, such as NoSuchMethodException when
          // PluginsAdvertiser has no such method, falls back to the Plugins settings page.
          ShowSettingsUtil.getInstance().showSettingsDialog(null, "Plugins");
        }
      } else if ("openUpdatePageNightly".equalsIgnoreCase(command)) {
        try {
          openPluginUpdatePage();
        } catch (Exception ex) {
          // Same install attempt, but the fallback is a manual page opened in the browser.
          WebLink.browse("https://manuals.example/jrebel/ide/intellij.html#nightly-upgrade");
        }
      } else if ("openAdvancedPage".equalsIgnoreCase(command)) {
        OpenAdvancedSettingsAction.open();
      } else if ("openLicenseActivation".equalsIgnoreCase(command)) {
        ActivateAction.open();
      } else if ("openLicenseActivationEnterLicense".equalsIgnoreCase(command)) {
        ActivateAction.openWithInitialTab(1);
      } else if ("#options".equalsIgnoreCase(command)) {
        StartupConfigurable.open();
      } else if ("openRemotingServers".equalsIgnoreCase(command) ||
          "openRemotingServersList".equalsIgnoreCase(command)) {
        RemoteServersAction.open();
      } else if ("openJRebelConsole".equalsIgnoreCase(command)) {
        // The console needs a project, which only IdeaBalloon carries; other notification types
        // are logged and otherwise ignored.
        if (notification instanceof IdeaBalloon) {
          RebelRemoteLogWindowFactory.open(((IdeaBalloon) notification).getProject(), "JRebel Console");
        } else {
          log.warn("unknown notification {} using command {}" , notification, command);
        }
      } else if ("openSupportDialog".equalsIgnoreCase(command)){
        SupportAction.open();
      } else if (BalloonAction.isAction(command)) {
        // Checked after every fixed name, so a fixed name wins over a balloon action.
        BalloonAction.run(command);
      } else if (e.getURL() != null) {
        // When getURL is null, the click only expires the notification.
        WebLink.browse(e.getURL().toString());
      }
    }
  }

  private void openPluginUpdatePage() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // A one-element set with this plugin's id string, so only this plugin is installed or updated.
    Set<String> s = Collections.singleton(JRebelIdeaPlugin.pluginDescriptor().getPluginId().getIdString());
    Runnable dummyRunnable = new Runnable() {
      @Override
      public void run() {
      }
    };
    // Found by name and parameter types (Set, Runnable); invoking with a null receiver works only
    // because the target method must be static.
    Method m = PluginsAdvertiser.class.getDeclaredMethod("installAndEnablePlugins", new Class[] { Set.class, Runnable.class });
    m.invoke(null, s, dummyRunnable);
  }


}
