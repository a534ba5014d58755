/*
 * Keys under which IdeNotifier puts each part of a notification request.
 */
package com.talnolio.javarebel;

class NotificationKeys {
  private NotificationKeys(){}

  static final String TITLE = "title";
  static final String MESSAGE = "message";
  static final String LEVEL = "level";
  static final String TYPE = "type";
}
