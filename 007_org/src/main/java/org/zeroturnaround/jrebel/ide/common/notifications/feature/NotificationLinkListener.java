package org.zeroturnaround.jrebel.ide.common.notifications.feature;

import java.util.UUID;

/**
 * Runs when the user clicks a link of a notification. The link's target is the {@link UID} that
 * the listener was registered with.
 */
public interface NotificationLinkListener {

  void onClick();

  /**
   * Unique link target of one notification link.
   */
  final class UID {
    private final String uid;

    private UID(String uid) {
      this.uid = uid;
    }

    public static UID create() {
      return new UID("notificationLink-" + UUID.randomUUID());
    }

    public String getUid() {
      return uid;
    }

    @Override
    public String toString() {
      return uid;
    }
  }
}
