/*
 * Extends the IDE Notification so JRebel messages appear as balloons in one of two display groups,
 * sticky or fading, which init registers. Instances come from the shared notification model
 * through show(Notification), from PopupManager data, or from direct construction. show() picks a
 * project, posts the notification, and then expires earlier active balloons with the same title
 * and content, which are tracked in a static list. When the IDE attaches a balloon under new-style
 * notifications, its expand link is clicked through reflection. balloon() instead builds a
 * standalone HTML balloon that the caller shows.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.BalloonImpl;
import com.intellij.ui.components.labels.LinkLabel;
import com.talnolio.javarebel.idea.plugin.notifications.IdeaNotificationServer;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.PopupListener;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijEnvironmentOptions;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class IdeaBalloon extends Notification {
  private static final Log log = Log.getInstance(IdeaBalloon.class);

  /**
   * Balloons posted through show(). The list is touched only inside the synchronized timeout
   * method, which prunes expired entries and duplicates.
   */
  private static List<IdeaBalloon> activeNotifications = new ArrayList<IdeaBalloon>();
  private static final String DISPLAY_ID_STICKY = "JRebel sticky";
  private static final String DISPLAY_ID_FADING = "JRebel non-sticky";

  private final Icon icon;
  /**
   * Stays null until setProject, the PopupData constructor or detectProject fills it; it can still
   * be null at posting time if no project is open.
   */
  private Project project = null;
  /**
   * Set by setIcon for the balloon that balloon() builds; it replaces the area icon.
   */
  private Icon customIcon;
  /**
   * Read only by balloon(). It is set from PopupData; otherwise the listener stays null and the
   * fade-out stays 0.
   */
  private HyperlinkListener listener;
  private long fadeoutTime;

  private IdeaBalloon(@Nullable String title, @NotNull String content, @NotNull Level level, boolean sticky, @Nullable Area area) {
    // sticky selects the group registered as STICKY_BALLOON in init. A null title falls back to
    // "JRebel", so getTitle is never null for later comparisons.
    super(sticky? DISPLAY_ID_STICKY : DISPLAY_ID_FADING, title != null? title : "JRebel", content, convertLevel(level), PopupListener.instance());
    // The REMOTING area gets the cloud icon; every other area, including null, gets the default
    // icon.
    icon = getIconForArea(area).getIcon();
    log.debug("Notification: title[" + title + "] content[" + content + "]");
  }

  @NotNull
  private static RebelImage getIconForArea(Area area) {
    if (Area.REMOTING == area) {
      return RebelImage.CLOUD_16X16;
    } else {
      return RebelImage.ZT_16X16;
    }
  }

  public IdeaBalloon(@Nullable String title, @NotNull String content, @NotNull Level level, boolean sticky) {
    this(title, content, level, sticky, null);
  }

  public IdeaBalloon(@NotNull String content, @NotNull Level level, boolean sticky) {
    this(null, content, level, sticky);
  }

  /**
   * A balloon for a popup of PopupManager: type 1 is a warning, 2 an error and any other an info.
   * The data's project, hyperlink listener and duration go to the balloon that balloon() builds.
   */
  public IdeaBalloon(@NotNull PopupData data) {
    this(data.getTitle(), data.getText(), levelOfType(data.getType()), false);
    this.project = data.getProject();
    this.listener = data.getListener();
    this.fadeoutTime = data.getMilliseconds();
  }

  /**
   * For example, type 2 gives ERROR, type 1 gives WARNING, and types 0 or 5 give INFO.
   */
  private static Level levelOfType(int type) {
    switch (type) {
      case 2: return Level.ERROR;
      case 1: return Level.WARNING;
      default: return Level.INFO;
    }
  }

  /**
   * Initialize notification areas at IDE startup.
   */
  public static void init() {
    // Creating the groups registers the two display IDs that the constructor chooses between:
    // STICKY_BALLOON balloons stay until closed, and plain BALLOON ones fade.
    new NotificationGroup(DISPLAY_ID_STICKY, NotificationDisplayType.STICKY_BALLOON, true);
    new NotificationGroup(DISPLAY_ID_FADING, NotificationDisplayType.BALLOON, true);
  }

  /**
   * Returns this so the call can be chained before show().
   */
  public IdeaBalloon setProject(Project project) {
    this.project = project;
    return this;
  }

  @Override
  public Icon getIcon() {
    // A custom icon, when set, takes precedence; otherwise the area icon chosen at construction is
    // used.
    return customIcon != null ? customIcon : icon;
  }

  public void setIcon(Icon icon) {
    this.customIcon = icon;
  }

  /**
   * Builds an IDE balloon with this notification's title, content and icon, in the colour of its
   * type. A duration of 0 keeps the builder's default fade-out. The caller shows the balloon.
   */
  public Balloon balloon() {
    MessageType messageType = MessageType.INFO;
    if (getType() == NotificationType.ERROR) {
      messageType = MessageType.ERROR;
    } else if (getType() == NotificationType.WARNING) {
      messageType = MessageType.WARNING;
    }
    String html = "<b>" + getTitle() + "</b><br/>" + getContent();
    BalloonBuilder builder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(html, getIcon(), messageType.getPopupBackground(), listener);
    // Only a positive duration overrides the builder's fade-out, so 0 or a negative value keeps
    // the default.
    if (fadeoutTime > 0) {
      builder.setFadeoutTime(fadeoutTime);
    }
    return builder.createBalloon();
  }

  public static void show(org.zeroturnaround.jrebel.ide.common.notifications.Notification notification) {
    MessageProducer message = notification.getMessageProducer();
    if (message instanceof HtmlMessageProducer) {
      HtmlMessageProducer htmlMessage = (HtmlMessageProducer) message;
      // Recurring notifications become sticky; every other repeat value fades.
      boolean sticky = notification.getRepeat() == Repeat.RECURRING;

      IdeaBalloon balloon = new IdeaBalloon(htmlMessage.getTitle(), htmlMessage.getBody(), notification.getLevel(), sticky, notification.getArea());

      // This property maps a notification server id to its project, so the balloon is posted for
      // that project's window instead of a guessed one.
      String serverId = notification.getProperty("notificationServerId");
      if (serverId != null){
        balloon.setProject(IdeaNotificationServer.getProjectFromServerId(serverId));
      }

      balloon.show();
    }
    else {
      // only HTML messages can be rendered as balloons
      log.error("Unsupported notification type: {}, renderer: {}", notification.getClass(), notification.getMessageProducer());
    }
  }

  /**
   * The project must be chosen before notify. Deduplication runs after posting, so older identical
   * balloons expire only once the new one is up.
   */
  public void show() {
    detectProject();
    super.notify(project);
    timeoutExistingIdenticalNotifications(this);
  }

  @Override
  public void setBalloon(@NotNull Balloon balloon) {
    super.setBalloon(balloon);
    // Runs each time the IDE attaches a balloon to this notification.
    expandBalloonContent();
  }

  // balloon may contain an "expand" action link, click it if present
  private void expandBalloonContent() {
    // Only new-style notifications carry the expand link, so nothing is done otherwise.
    if (!IntellijEnvironmentOptions.usesNewNotifications()) {
      return;
    }

    try {
      BalloonImpl balloon = (BalloonImpl) getBalloon();
      if (balloon == null) {
        log.warn("BalloonImpl for {} is null, can't do anything", this);
        return;
      }

      // getContent is looked up on the balloon's runtime class by reflection. Any failure along
      // the way, such as a missing method or a first child that is not a JPanel, falls into the
      // catch below.
      Method getContent = balloon.getClass().getDeclaredMethod("getContent");
      JComponent content = (JComponent) getContent.invoke(balloon);

      JPanel centerPanel = (JPanel) content.getComponent(0);
      // look for the expand link
      for (Component component : centerPanel.getComponents()) {
        if (component instanceof LinkLabel) {
          LinkLabel expandActionCandidate = (LinkLabel) component;
          // The expand link is recognized by its icon path appearing in its string form.
          if (expandActionCandidate.toString().contains("notification/expand.png")) {
            try {
              expandActionCandidate.doClick();
              return; // found and clicked on expand, nothing else to do
            } catch (NullPointerException e) {
              // the link is not functional, so remove it
              centerPanel.remove(expandActionCandidate);
              return;
            }
          }
        }
      }

    } catch (Exception e) {
      // set to debug as unsuccessful attempt should not be visible for users
      log.debug("Got exception while expanding balloon", e);
    }
  }

  private void detectProject() {
    // When several projects are open, the first one is used. When none are open, the project stays
    // null.
    if (project == null) {
      Project[] projects = ProjectManager.getInstance().getOpenProjects();
      if (projects.length > 0) {
        if (projects.length > 1) {
          log.debug("Warning: Notification doesn't have project set - balloon may end up in unexpected window");
        }
        project = projects[0];
      }
    }
  }

  private static NotificationType convertLevel(Level level) {
    // Any level other than ERROR and WARNING becomes INFORMATION.
    switch (level) {
      case ERROR: return NotificationType.ERROR;
      case WARNING: return NotificationType.WARNING;
    }

    return NotificationType.INFORMATION;
  }

  /*
   * Expires earlier balloons with the same title and content, and drops expired ones from the list.
   */
  private static synchronized void timeoutExistingIdenticalNotifications(IdeaBalloon newBalloon) {
    // Example: if the list holds A, already expired, and B, with the same title and content as the
    // new balloon, then A is dropped, B is expired and dropped, and the new balloon is appended,
    // leaving one entry.
    Iterator<IdeaBalloon> it = activeNotifications.iterator();
    while (it.hasNext()) {
      IdeaBalloon balloon = it.next();
      if (balloon.isExpired()) {
        it.remove();
      }
      else if (balloon.getContent().equals(newBalloon.getContent()) && balloon.getTitle().equals(newBalloon.getTitle())) {
        balloon.expire();
        it.remove();
      }
    }
    activeNotifications.add(newBalloon);
  }

  public Project getProject() {
    return project;
  }
}
