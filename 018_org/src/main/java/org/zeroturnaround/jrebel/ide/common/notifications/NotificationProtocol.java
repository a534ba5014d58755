/*
 * Handles text messages from an agent connection, tied to one server id. processInput splits the
 * input into URL-encoded key=value pairs, builds an IdeMessage from them and sends it down exactly
 * one path: first-reload handling for reload types, console logging for rebel.xml errors, or an
 * IDE notification tagged with the server id. Every parsed message also stamps the
 * last-notification time in preferences, at most once a minute.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.codec.net.URLCodec;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class NotificationProtocol {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(NotificationProtocol.class);

  private static final String TYPE_REBEL_XML_ERROR = "rebelXmlError";
  private static final String TYPE_RELOAD = "reload";
  private static final String TYPE_RELOAD_CALLBACK = "reloadCallback";

  // Property key carrying the server id on each notification
  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

  public static final int MAX_CHARS_IN_TEXT = 70;

  /**
   * Static, so the once-a-minute throttle is shared by all instances.
   */
  private static long lastValidNotificationTimestamp = 0;
  private static final long WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION = TimeUnit.MINUTES.toMillis(1);

  private final String serverId;

  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Any non-blank input that yields at least one key=value pair counts as a message, even if it
   * has no message text; only then is the timestamp updated.
   */
  public void processInput(String input, boolean isNotifyOnReloadFailure) {
    if (input == null || input.trim().isEmpty()) {
      return;
    }
    Properties params = parseParams(input);
    IdeMessage ideMessage = parseMessage(params);
    if (ideMessage == null) {
      return;
    }
    updateTimestampInPrefsAboutNewNotification();
    if (shouldFilterSpecialCases(params.getProperty(TYPE), isNotifyOnReloadFailure)) {
      showFirstReloadNotification(ideMessage);
    } else if (shouldLogInConsole(ideMessage)) {
      logToConsole(ideMessage);
    } else if (shouldShowNotification(ideMessage)) {
      showNotification(ideMessage);
    }
  }

  private void updateTimestampInPrefsAboutNewNotification() {
    // With notifications at 0 s, 30 s and 61 s, only the first and the third write the preference.
    if (System.currentTimeMillis() > lastValidNotificationTimestamp + WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION) {
      lastValidNotificationTimestamp = System.currentTimeMillis();
      PreferencesHelper.updateLastAgentNotificationTimestamp();
    }
  }

  boolean shouldLogInConsole(@NotNull IdeMessage ideMessage) {
    return TYPE_REBEL_XML_ERROR.equals(ideMessage.type);
  }

  private void logToConsole(@NotNull IdeMessage ideMessage) {
    switch (ideMessage.level) {
      // both errors and warnings are logged as console errors
      case ERROR:    consoleLog.error("{}: {}", ideMessage.title, ideMessage.message); break;
      case WARNING:  consoleLog.error("{}: {}", ideMessage.title, ideMessage.message); break;
      case INFO:     consoleLog.info("{}: {}", ideMessage.title, ideMessage.message); break;
      case DEBUG:    consoleLog.debug("{}: {}", ideMessage.title, ideMessage.message); break;
      default:
        log.warn("Unexpected log level {} for notification '{}'", ideMessage.level, ideMessage); break;
    }
  }

  boolean shouldFilterSpecialCases(String type, boolean isNotifyOnReloadFailure) {
    // A reload message is filtered only when reload-failure notifications are off; reloadCallback
    // is always filtered.
    return (TYPE_RELOAD.equals(type) && !isNotifyOnReloadFailure) || TYPE_RELOAD_CALLBACK.equals(type);
  }

  /**
   * Plain reload messages reach here and are dropped without action.
   */
  private void showFirstReloadNotification(@NotNull IdeMessage ideMessage) {
    BooleanPreference seenFirstReloadNotification = PreferencesWrapper.getInstance()
        .getBooleanPref("ide.hasSeenFirstReloadNotification", null);
    Boolean seenFirstReloadNotificationValue = seenFirstReloadNotification.getValue();

    if (TYPE_RELOAD_CALLBACK.equals(ideMessage.type) && !Boolean.TRUE.equals(seenFirstReloadNotificationValue)) {
      log.debug("Received reloadcallback from core, pref value: {}", seenFirstReloadNotificationValue);
      // The message shows only when the preference is explicitly false; an unset (null) value is
      // marked true without showing anything. Either way the preference ends up true, so it fires
      // at most once.
      if (Boolean.FALSE.equals(seenFirstReloadNotificationValue)) {
        showNotification(Level.INFO, new HtmlMessageProducer("JRebel", "First redeploy prevented! You're on the right track! Keep on!"));
      }
      seenFirstReloadNotification.setValue(true);
    }
  }

  boolean shouldShowNotification(@NotNull IdeMessage ideMessage) {
    // Messages with OFF level or a blank message are dropped, as are rebelXmlError ones, which are
    // already handled by the console path.
    return !shouldLogInConsole(ideMessage)
        && ideMessage.level != Level.OFF
        && !StringUtils.isBlank(ideMessage.message);
  }

  private void showNotification(@NotNull IdeMessage ideMessage) {
    // Titles are shortened to MAX_CHARS_IN_TEXT characters; the message body is left as is.
    showNotification(ideMessage.level, new HtmlMessageProducer(
        org.zeroturnaround.jrebel.ide.common.utils.StringUtils.ellipsify(ideMessage.title, MAX_CHARS_IN_TEXT), ideMessage.message));
  }

  void showNotification(Level level, MessageProducer producer) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.CORE, level)
        .setMessage(producer)
        .immediate()
        .addProperty(KEY_NOTIFICATION_SERVER_ID, serverId)
        .send();
  }

  /**
   * Returns null only when no key=value pair was parsed. The title defaults to "JRebel" and the
   * level to INFO.
   */
  @Nullable
  IdeMessage parseMessage(@NotNull Properties params) {
    if (params.isEmpty()) {
      return null;
    }
    String title = params.getProperty(TITLE, "JRebel");
    Level level = IdeLevel.getById(params.getProperty(LEVEL, IdeLevel.INFO.getId())).getNotificationLevel();
    String message = params.getProperty(MESSAGE);
    String type = params.getProperty(TYPE);
    String subType = params.getProperty(SUBTYPE);
    return new IdeMessage(title, level, message, type, subType);
  }

  /**
   * Pairs are split on '&' and '=' and URL-decoded as UTF-8. Keys are trimmed and lowercased, but
   * values are kept as given. For example, "Title=Hi%20there&level=WARN" gives title "Hi there"
   * and level "WARN". A token without '=' is skipped, and a decoding failure is logged and skips
   * only that pair.
   */
  Properties parseParams(String input) {
    Properties properties = new Properties();
    if (input == null || input.trim().isEmpty()) {
      return properties;
    }
    String[] splitted = input.split("\\&");
    URLCodec codec = new URLCodec("UTF-8");
    for (String token : splitted) {
      try {
        String[] split = token.split("=");
        if (split.length >= 2) {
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

  private static final String MESSAGE = "message";
  private static final String LEVEL = "level";
  private static final String TYPE = "type";
  private static final String SUBTYPE = "subtype";
  private static final String TITLE = "title";

  static class IdeMessage {

    private final String title;
    private final Level level;
    private final String message;
    private final String type;
    private final String subType;

    private IdeMessage(String title, Level level, String message, String type, String subType) {
      this.title = title;
      this.level = level;
      this.message = message;
      this.type = type;
      this.subType = subType;
    }

    @Override
    public String toString() {
      return "IdeMessage [title=" + title + ", level=" + level + ", message=" + message + ", type=" + type + ", subType="
          + subType + "]";
    }

  }

  private static enum IdeLevel {
    OFF("OFF", Level.OFF), INFO("INFO", Level.INFO), WARN("WARN", Level.WARNING), ERROR("ERROR", Level.ERROR);

    private String id;
    private Level level;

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
     * Matching is exact and case-sensitive, so "warn" or a missing value maps to INFO.
     */
    public static IdeLevel getById(String id) {
      if (ERROR.getId().equals(id)) {
        return ERROR;
      }
      if (WARN.getId().equals(id)) {
        return WARN;
      }
      if (OFF.getId().equals(id)) {
        return OFF;
      }
      // Unknown or "info" setting
      return INFO;
    }

  }

}
