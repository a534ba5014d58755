/*
 * Keeps the set of blocked notification ids as one comma-separated string in the
 * rebel.ide.notifications.blocked preference. Each check splits that string into an ordered set.
 * Blocking by command merges the type's getBlockedIds() into the set and writes it back joined by
 * commas. A reset stores an empty string. Metrics report whether each NotificationType is still
 * enabled, plus the NPS never-show-again flag.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class NotificationPermissions {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationPermissions.class);
  private static final char SEPARATOR = ',';

  public static final String NPS_NEVER_SHOW_AGAIN_KEY = "ide.nps.never-show-again-clicked";

  public static boolean isBlockedNotification(@Nullable NotificationType notificationType) {
    // A null type counts as not blocked.
    return notificationType != null && isBlockedNotificationId(notificationType.id);
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return NotificationType.isBlockCommand(command);
  }

  public static void blockNotificationByCommand(@NotNull String command) {
    // Commands that map to no type give null and are ignored.
    NotificationType type = NotificationType.getTypeForCommand(command);
    if (type != null) {
      // The write is skipped when the type's own id is already blocked, even if some of its
      // dependent ids are not.
      if (!isBlockedNotificationId(type.id)) {
        blockNotificationType(type);
      }
    }
  }

  public static void resetBlockedTypes() {
    StringPreference pref = getBlockedNotificationsPref();
    log.info("Resetting blocked notifications (was '{}')", (Object) pref.getValue());
    pref.setValue("");
  }

  // Helpers

  private static boolean isBlockedNotificationId(@NotNull String id) {
    return getBlockedNotificationsIdList().contains(id);
  }

  @NotNull
  static Set<String> getBlockedNotificationsIdList() {
    Set<String> result = new LinkedHashSet<String>();
    // StringUtils.split drops empty tokens, so an empty preference gives an empty set and "a,b,,a"
    // gives {a, b}.
    result.addAll(Arrays.asList(StringUtils.split(getBlockedNotificationsPref().getValue(), SEPARATOR)));
    return result;
  }

  @NotNull
  static StringPreference getBlockedNotificationsPref() {
    return PreferencesWrapper.getInstance().getStringPref("rebel.ide.notifications.blocked", "");
  }

  private static void blockNotificationType(@NotNull NotificationType type) {
    // The copy keeps the existing order; the set drops duplicates, so only new ids are appended,
    // each once.
    Set<String> ids = new LinkedHashSet<String>(getBlockedNotificationsIdList());
    ids.addAll(type.getBlockedIds());
    log.info("Blocking notifications by type {} and its dependants [ids: {}]", type, ids);
    getBlockedNotificationsPref().setValue(StringUtils.join(ids, SEPARATOR));
  }

  // Metrics

  /**
   * @see #getBlockedNotificationsIdList()
   */
  @NotNull
  public static Map<String, Object> getBlockedNotificationMetrics() {
    Map<String, Object> result = new HashMap<String, Object>();
    Set<String> blockedNotificationsIds = getBlockedNotificationsIdList();
    for (NotificationType type : NotificationType.values()) {
      // true means the type is enabled, that is, its id is not in the blocked set.
      result.put(type.metricsKey, !blockedNotificationsIds.contains(type.id));
    }

    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Inverted as well: true unless the never-show-again preference is set.
    result.put("notif.nps", !prefs.getBoolean(NPS_NEVER_SHOW_AGAIN_KEY, false));

    return result;
  }
}
