package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Gives the text of a notification.
 */
public interface MessageProducer {

  /**
   * @param html true for HTML markup, false for plain text
   */
  String getMessage(boolean html);
}
