/*
 * Shows IntelliJ platform notifications in the "JRebel" group as balloons, once init has
 * registered that group with the notification bus. The static show turns a common-library
 * notification into one of these, but only when its message producer is HTML-based; it takes
 * title, body and level from it, marks the balloon sticky and posts it. Any other producer kind is
 * only logged as an error. The level becomes a platform NotificationType, and posting uses the
 * project stored by setProject, which the static show never sets.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupListener;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class IdeaBalloon extends Notification {

  private static Log log = LoggerManager.getInstance().getLogger("Notifications").personalize("Balloon");

  public static final String GROUP_DISPLAY_ID = "JRebel";
  private Project project = null;

  public IdeaBalloon(String title, @NotNull String content, @NotNull Level level) {
    // A null title falls back to the group id, so the balloon always has a title;
    // PopupListener.instance() is the listener for every balloon.
    super(GROUP_DISPLAY_ID, title != null ? title : GROUP_DISPLAY_ID, content, convertLevel(level), PopupListener.instance());
    log.debug("Notification: title[" + title + "] content[" + content + "]");
  }

  public IdeaBalloon(@NotNull String content, @NotNull Level level) {
    this(null, content, level);
  }

  /**
   * Must run before balloons are posted, so that the group is shown with the balloon display type.
   */
  public static void init() {
    Notifications.Bus.register(GROUP_DISPLAY_ID, NotificationDisplayType.BALLOON);
  }

  /**
   * Returns this so that setup calls can be chained before show.
   */
  public IdeaBalloon setProject(Project project) {
    this.project = project;
    return this;
  }

  public IdeaBalloon makeSticky() {
    setImportant(true);
    return this;
  }

  @Override
  public Icon getIcon() {
    return JRebelIcons.ZT_16x16;
  }

  public static void show(org.zeroturnaround.jrebel.ide.common.notifications.Notification notification) {
    MessageProducer message = notification.getMessageProducer();
    if (message instanceof HtmlMessageProducer) {
      HtmlMessageProducer html = (HtmlMessageProducer) message;
      new IdeaBalloon(html.getTitle(), html.getBody(), notification.getLevel()).makeSticky()
        .show();
    } else {
      log.error("Unsupported notification type: " + notification.getClass());
    }
  }

  /**
   * Posts with the stored project, which is null unless setProject was called.
   */
  public void show() {
    super.notify(project);
  }

  /**
   * Only ERROR and WARNING keep their own types; every other level is shown as INFORMATION.
   */
  private static NotificationType convertLevel(Level level) {
    switch (level) {
      case ERROR:
        return NotificationType.ERROR;
      case WARNING:
        return NotificationType.WARNING;
      default:
        return NotificationType.INFORMATION;
    }
  }

}
