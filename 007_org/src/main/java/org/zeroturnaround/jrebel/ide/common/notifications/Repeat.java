package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Whether a notification is shown once, or put back into the queue after each showing.
 */
public enum Repeat {
  ONCE,
  RECURRING
}
