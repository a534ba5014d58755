package com.talnolio.jrebel.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The add-in's user-visible texts, by key, from the messages bundle beside this class.
 */
public final class MsgProvider {

  private static final ResourceBundle bundle = ResourceBundle.getBundle("com.talnolio.jrebel.util.messages");

  private MsgProvider() {
  }

  /** An unknown key is shown as itself. */
  public static String getMsg(String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
