/*
 * Lists the IDE notifications a user can block. Each type has an id, a metrics key and a
 * "blockNotification:" command link built from the id. A type may name other types it also blocks:
 * the constructor collects them transitively, and getBlockedIds returns the type's own id followed
 * by theirs. getTypeForCommand maps a clicked link back to its type.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NotificationType {
  REBEL_XML_ERROR("agentRebelXmlError", "notif.agent-rebel-xml-error"),
  REMOTING_ENABLED_ON_PROJECT("remotingEnabledOnProject", "notif.remoting-enabled-on-project"),
  INTELLIJ_ARTIFACTS_MISSING_REBEL_XML("artifactsMissingRebelXml", "notif.artifacts-missing-rebel-xml"),
  NEW_PLUGIN_VERSION_AVAILABLE("newPluginVersionAvailable", "notif.new-plugin-version-available"),
  NEW_STABLE_AGENT_VERSION_AVAILABLE("newStableAgentVersionAvailable", "notif.new-stable-agent-version-available"),
  SYNC_RESULT_SUCCESS("syncResultSuccess", "notif.sync-result-success"),
  /**
   * Blocking sync failure also blocks sync success, while success blocks only itself; the
   * offline-lease pair works the same way.
   */
  SYNC_RESULT_FAIL("syncResultFailure", "notif.sync-result-failure", SYNC_RESULT_SUCCESS),
  OFFLINE_LEASE_LS_OFFLINE("oneDayBeforeExpiryOffline_lsNonAccessible", "notif.offline-seat-expiring-soon-update-unavailable"),
  OFFLINE_LEASE_LS_ONLINE("oneDayBeforeExpiryOffline_lsAccessible", "notif.offline-seat-expiring-soon", OFFLINE_LEASE_LS_OFFLINE),
  CONFIGURE_JREBEL("configureJRebel", "notif.configure-jrebel"),
  REDEPLOY_AFTER_ENABLING("redeployAfterEnabling", "notif.redeploy-after-enabling"),
  JREBEL_MISSING_IN_LAUNCH("jrebelMissingInLaunch", "notif.jrebel-missing-in-launch");

  private static final String commandPrefix = "blockNotification:";

  public final String command;
  public final String metricsKey;
  public final String id;
  private final Set<NotificationType> additionalBlockedTypes;

  /**
   * Relies on each dependant type being declared above, so its additionalBlockedTypes are already
   * set when the constructor reads them.
   */
  private NotificationType(String id, String metricsKey, NotificationType... dependantTypes) {
    this.id = id;
    this.metricsKey = metricsKey;
    this.command = commandPrefix + id;
    Set<NotificationType> blockedTypes = new LinkedHashSet<>();
    for (NotificationType additionalBlockedType : dependantTypes) {
      addAllBlockedTypes(additionalBlockedType, blockedTypes);
    }
    this.additionalBlockedTypes = Collections.unmodifiableSet(blockedTypes);
  }

  private static void addAllBlockedTypes(NotificationType type, Set<NotificationType> blockedTypes) {
    // add returns false for a type already collected, which stops the recursion on repeats.
    if (blockedTypes.add(type)) {
      for (NotificationType additionalBlockedType : type.additionalBlockedTypes) {
        addAllBlockedTypes(additionalBlockedType, blockedTypes);
      }
    }
  }

  /**
   * Checks only the prefix; getTypeForCommand can still return null for an unknown id.
   */
  public static boolean isBlockCommand(@NotNull String command) {
    return command.startsWith(commandPrefix);
  }

  @Nullable
  public static NotificationType getTypeForCommand(@NotNull String command) {
    for (NotificationType type : values()) {
      if (type.command.equals(command)) {
        return type;
      }
    }
    return null;
  }

  @NotNull
  public Set<String> getBlockedIds() {
    if (additionalBlockedTypes.isEmpty()) {
      return Collections.singleton(id);
    }
    Set<String> result = new LinkedHashSet<>();
    result.add(id);
    for (NotificationType type : additionalBlockedTypes) {
      result.add(type.id);
    }
    return result;
  }
}
