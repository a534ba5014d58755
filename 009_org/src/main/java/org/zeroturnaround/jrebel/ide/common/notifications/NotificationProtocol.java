/*
 * Turns the form-encoded POST bodies that the agent sends into IDE notifications. processInput
 * first parses the body with parseParams into Properties with lower-cased keys and builds an
 * IdeMessage from them. It then records a throttled timestamp in preferences and runs every static
 * listener whose type matches. After that it routes the message by type: each of update, rebel.xml
 * error and reload warning is shown only once per instance. Reload callbacks are gated by a stored
 * preference, and license-server messages are always shown except lease-update failures, which are
 * shown once through LicenseNotifier. Anything else is shown when its level is not OFF and its
 * message is not blank.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class NotificationProtocol {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);
  /**
   * logToConsole writes agent messages here at their own level, separate from the debug output
   * that goes to log.
   */
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(NotificationProtocol.class);

  private static final String TYPE_REBEL_XML_ERROR = "rebelXmlError";

  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

  public static final int MAX_CHARS_IN_TEXT = 70;

  /**
   * One minute, the least gap between two writes of the last-notification timestamp to
   * preferences.
   */
  private static final long WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION = TimeUnit.MINUTES.toMillis(1);
  /**
   * Time in milliseconds of the last preferences write. Starting at 0 makes the first parsed
   * message always write.
   */
  private long lastValidNotificationTimestamp = 0;
  /**
   * Each of these flags flips only once, through compareAndSet, so only the first message of its
   * kind is shown by this instance, even when calls run concurrently.
   */
  private final AtomicBoolean hasShownFirstRebelXmlNotification = new AtomicBoolean(false);
  private final AtomicBoolean hasShownFirstNewStableAgentAvailableNotification = new AtomicBoolean(false);
  private final AtomicBoolean hasShownFirstReloadWarningNotification = new AtomicBoolean(false);
  /**
   * Attached to every notification under KEY_NOTIFICATION_SERVER_ID.
   */
  private final String serverId;

  /** Told of each agent notification of their type, whichever server received it. */
  private static final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();

  /**
   * Static, so the list is shared by all protocol instances. The copy-on-write list lets
   * processInput iterate while other threads add or remove listeners.
   */
  static void addListener(NotificationListener listener) {
    listeners.add(listener);
  }

  static void removeListener(NotificationListener listener) {
    listeners.remove(listener);
  }

  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Process POST input string to push notification
   * @param input POST contents
   */
  public void processInput(String input) {
    // Blank input returns before parsing, so it neither updates the timestamp nor reaches
    // listeners.
    if (input == null || input.trim().isEmpty()) {
      return;
    }

    IdeMessage ideMessage = toIdeMessage(input);
    log.debug("Got message: {}", ideMessage);
    // toIdeMessage gives null when no key=value pair survived parsing.
    if (ideMessage == null) {
      return;
    }

    // Runs for every parsed message before routing, including messages that are never shown.
    updateTimestampInPrefsAboutNewNotification();

    // Listeners run on the calling thread before any notification is shown, and are matched by
    // type name only, not by subtype.
    for (NotificationListener listener : listeners) {
      if (isSameType(listener.type(), ideMessage)) {
        listener.run();
      }
    }

    if (isSameType(IDENotifications.IDENotificationType.UPDATE, ideMessage)) {
      if (hasShownFirstNewStableAgentAvailableNotification.compareAndSet(false, true)) {
        showUpdateAgentNotification(ideMessage);
      }
    } else if (TYPE_REBEL_XML_ERROR.equals(ideMessage.type)) {
      if (hasShownFirstRebelXmlNotification.compareAndSet(false, true)) {
        showFirstRebelXmlIssueNotification(ideMessage);
      }
      logToConsole(ideMessage);
    } else if (isSameType(IDENotifications.IDENotificationType.RELOAD_CALLBACK, ideMessage)) {
      // No instance flag here; showFirstReloadNotification gates itself through a stored
      // preference.
      showFirstReloadNotification(ideMessage);
    } else if (isSameType(IDENotifications.IDENotificationType.RELOAD, ideMessage)) {
      if (hasShownFirstReloadWarningNotification.compareAndSet(false, true)) {
        showNotification(ideMessage);
      }
      logToConsole(ideMessage);
    } else if (isSameType(IDENotifications.IDENotificationType.LICENSE_SERVER, ideMessage)) {
      // A lease-update failure is shown only while LicenseNotifier's shared flag is unset, and
      // that flag is set right after showing. Other license-server subtypes are always shown.
      if (isSameTypeAndSubtype(IDENotifications.IDENotificationType.LICENSE_SERVER_LEASE_UPDATE_FAILURE, ideMessage)) {
        if (canShowLeaseUpdateFailure()) {
          showNotification(ideMessage);
          LicenseNotifier.getInstance().setHasShownLeaseUpdateFailure();
        }
      } else {
        showNotification(ideMessage);
      }
      logToConsole(ideMessage);
    } else if (shouldShowNotification(ideMessage)) {
      showNotification(ideMessage);
    }
  }

  private boolean canShowLeaseUpdateFailure() {
    return !LicenseNotifier.getInstance().isHasShownLeaseUpdateFailure();
  }

  private boolean isSameType(IDENotifications.IDENotificationType type, IdeMessage message) {
    // A null message type gives false, because equals(null) is false.
    return type.name.equals(message.type);
  }

  private boolean isSameTypeAndSubtype(IDENotifications.IDENotificationType type, IdeMessage ideMessage) {
    if (!isSameType(type, ideMessage)) {
      return false;
    }
    // StringUtils.equals treats two nulls as equal, so a type without a subtype matches a message
    // without one.
    return StringUtils.equals(type.subtype, ideMessage.subType);
  }

  IdeMessage toIdeMessage(String input) {
    Properties params = parseParams(input);
    return IdeMessage.parseMessage(params);
  }

  private void updateTimestampInPrefsAboutNewNotification() {
    // Example: with the timestamp at 0, any current time exceeds 60000, so the first call writes;
    // a second call within the next 60000 ms is skipped.
    if ((System.currentTimeMillis()) > (lastValidNotificationTimestamp + WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION)) {
      // Update the stored timestamp at most once per interval
      lastValidNotificationTimestamp = System.currentTimeMillis();
      PreferencesHelper.updateLastAgentNotificationTimestamp();
    }
  }

  void logToConsole(@NotNull IdeMessage ideMessage) {
    // Collapses each run of newlines into one space so the message fits on one console line, e.g.
    // "a\n\nb" becomes "a b".
    String message = ideMessage.message.replaceAll("\\n+", " ");
    // OFF logs nothing; DEBUG and any other level fall to the default branch and log at debug.
    switch (ideMessage.level) {
      case OFF:
        break;
      case ERROR:
        consoleLog.error("{}: {}", ideMessage.title, message);
        break;
      case WARNING:
        consoleLog.warn("{}: {}", ideMessage.title, message);
        break;
      case INFO:
        consoleLog.info("{}: {}", ideMessage.title, message);
        break;
      default:
        consoleLog.debug("{}: {}", ideMessage.title, message);
        break;
    }
  }

  void showFirstReloadNotification(@NotNull IdeMessage ideMessage) {
    // The preference value can be null when unset, FALSE or TRUE.
    BooleanPreference seenFirstReloadNotification = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null);
    final Boolean seenFirstReloadNotificationValue = seenFirstReloadNotification.getValue();
    // Example: null shows nothing but is then set to true; FALSE shows the message and is set to
    // true; TRUE does nothing. So the message appears only when the preference was explicitly
    // false.
    if (!Boolean.TRUE.equals(seenFirstReloadNotificationValue)) {
      log.debug("Received reloadcallback from core, pref value: {}", seenFirstReloadNotificationValue);
      if (Boolean.FALSE.equals(seenFirstReloadNotificationValue)) {
        showNotification(Level.INFO, new HtmlMessageProducer("JRebel", "First redeploy prevented! You're on the right track! Keep on!"), null);
      }
      seenFirstReloadNotification.setValue(true);
    }
  }

  /**
   * The last link carries REBEL_XML_ERROR's block command, which NotificationType.isBlockCommand
   * recognises. Levels other than ERROR and WARNING show nothing, even though processInput has
   * already used up the first-time flag.
   */
  void showFirstRebelXmlIssueNotification(@NotNull IdeMessage ideMessage) {
    // Different titles depending on the notification level.
    // %s in message will be replaced with Errors/Warnings.
    NotificationType notificationType = NotificationType.REBEL_XML_ERROR;
    StringBuilder sb = new StringBuilder();
    sb.append("%s occurred while reading rebel.xml. Check ");
    sb.append(HtmlUtils.link("openJRebelConsole", "JRebel Console"));
    sb.append(" for details.<br /><br />");
    sb.append(HtmlUtils.link(notificationType.command, "Don't show this again"));

    if (ideMessage.level == Level.ERROR) {
      showNotification(Level.ERROR, new HtmlMessageProducer("Errors in rebel.xml", String.format(sb.toString(), "Errors")), notificationType);
    } else if (ideMessage.level == Level.WARNING) {
      showNotification(Level.WARNING, new HtmlMessageProducer("Problems in rebel.xml", String.format(sb.toString(), "Warnings")), notificationType);
    }
  }

  private boolean shouldShowNotification(@NotNull IdeMessage ideMessage) {
    return ideMessage.level != Level.OFF && !StringUtils.isBlank(ideMessage.message);
  }

  /**
   * The agent's message gets a block link appended. Unlike showNotification(IdeMessage), the title
   * is not shortened.
   */
  void showUpdateAgentNotification(@NotNull IdeMessage ideMessage) {
    String body = String.format("%s<br /><br />%s", ideMessage.message,
            HtmlUtils.link(NotificationType.NEW_STABLE_AGENT_VERSION_AVAILABLE.command, "Don't show this again"));
    HtmlMessageProducer producer = new HtmlMessageProducer(ideMessage.title, body);
    showNotification(ideMessage.level, producer, NotificationType.NEW_STABLE_AGENT_VERSION_AVAILABLE);
  }

  void showNotification(@NotNull IdeMessage ideMessage) {
    // Only the title is shortened to MAX_CHARS_IN_TEXT (70) characters; the message body is kept
    // whole.
    String fixedTitle = IdeStringUtils.ellipsify(ideMessage.title, MAX_CHARS_IN_TEXT);
    HtmlMessageProducer producer = new HtmlMessageProducer(fixedTitle, ideMessage.message);
    showNotification(ideMessage.level, producer, null);
  }

  /**
   * Every notification is sent once, in the CORE area and immediately. type is null for messages
   * that carry no block link.
   */
  void showNotification(Level level, MessageProducer producer, NotificationType type) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.CORE, level)
        .setMessage(producer).immediate()
        .setType(type)
        .addProperty(KEY_NOTIFICATION_SERVER_ID, serverId)
        .send();
  }

  @NotNull
  private Properties parseParams(@Nullable String input) {
    // Never returns null; blank input gives empty properties.
    Properties properties = new Properties();
    if (input == null || input.trim().isEmpty()) {
      return properties;
    }
    // Example: "title=JRebel&level=WARN" splits into two tokens.
    String[] splitted = input.split("\\&");
    URLCodec codec = new URLCodec("UTF-8");

    for (String token : splitted) {
      try {
        // Tokens with fewer than two parts, such as "flag" or "key=" (Java drops trailing empty
        // parts), are skipped. Text after a second '=' is lost, so "a=b=c" gives a→b.
        String[] split = token.split("=");
        if (split.length >= 2) {
          // Keys are decoded, trimmed and lower-cased, so "Title" matches "title"; values are
          // decoded but not trimmed. When a key repeats, the later value wins.
          String propertyName = codec.decode(split[0]).trim().toLowerCase();
          String propertyValue = codec.decode(split[1]);
          properties.setProperty(propertyName, propertyValue);
        }
      } catch (Exception e) {
        log.error(e);
      }
    }

    return properties;
  }

  /**
   * Immutable view of one parsed agent message.
   */
  static class IdeMessage {
    private static final String MESSAGE = "message";
    private static final String LEVEL = "level";
    private static final String TYPE = "type";
    private static final String SUBTYPE = "subtype";
    private static final String TITLE = "title";
    final String title;

    final Level level;
    final String message;
    final String type;
    final String subType;

    // Exemple: title=JRebel&level=INFO&message=message%203&type=callback
    @Nullable
    private static IdeMessage parseMessage(@NotNull Properties params) {
      // Empty properties give null, which makes processInput stop.
      if (params.isEmpty()) {
        return null;
      }
      // Defaults are title "JRebel" and level INFO; message, type and subtype stay null when
      // absent.
      String title = params.getProperty(TITLE, "JRebel");
      // Values are not lower-cased and the lookup is case-sensitive, so "WARN" maps to WARNING
      // while "warn" or an unknown id falls back to INFO.
      Level level = IdeLevel.getById(params.getProperty(LEVEL, IdeLevel.INFO.getId())).getNotificationLevel();
      String message = params.getProperty(MESSAGE);
      String type = params.getProperty(TYPE);
      String subType = params.getProperty(SUBTYPE);
      return new IdeMessage(title, level, message, type, subType);
    }

    IdeMessage(String title, Level level, String message, String type, String subType) {
      this.title = title;
      this.level = level;
      this.message = message;
      this.type = type;
      this.subType = subType;
    }

    @Override
    public String toString() {
      return "IdeMessage [title=" + title + ", level=" + level + ", message=" + message + ", type=" + type
          + ", subType=" + subType + "]";
    }

    /**
     * Both equals and hashCode cover all five fields and handle nulls.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      IdeMessage that = (IdeMessage) o;

      if (title != null ? !title.equals(that.title) : that.title != null) return false;
      if (level != that.level) return false;
      if (message != null ? !message.equals(that.message) : that.message != null) return false;
      if (type != null ? !type.equals(that.type) : that.type != null) return false;
      return subType != null ? subType.equals(that.subType) : that.subType == null;
    }

    @Override
    public int hashCode() {
      int result = title != null ? title.hashCode() : 0;
      result = 31 * result + (level != null ? level.hashCode() : 0);
      result = 31 * result + (message != null ? message.hashCode() : 0);
      result = 31 * result + (type != null ? type.hashCode() : 0);
      result = 31 * result + (subType != null ? subType.hashCode() : 0);
      return result;
    }

  }

  /**
   * Maps the agent's level ids to Level; note the agent's "WARN" becomes Level.WARNING.
   */
  private enum IdeLevel {
    OFF("OFF", Level.OFF),
    DEBUG("DEBUG", Level.DEBUG),
    INFO("INFO", Level.INFO),
    WARN("WARN", Level.WARNING),
    ERROR("ERROR", Level.ERROR);

    private final String id;
    private final Level level;

    IdeLevel(String id, Level level) {
      this.id = id;
      this.level = level;
    }

    public String getId() {
      return id;
    }

    public Level getNotificationLevel() {
      return level;
    }

    /**
     * A linear scan; a null or unmatched id returns INFO.
     */
    public static IdeLevel getById(String id) {
      for (IdeLevel level : IdeLevel.values()) {
        if (level.getId().equals(id)) {
          return level;
        }
      }
      return IdeLevel.INFO;
    }
  }

}
