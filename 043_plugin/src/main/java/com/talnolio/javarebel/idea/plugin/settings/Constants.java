/*
 * Collects constant names: system property and setting keys, JRebel XML file names and IntelliJ
 * identifiers.
 */
package com.talnolio.javarebel.idea.plugin.settings;

public class Constants {
  /**
   * A system property name, not the home path itself.
   */
  public static final String USER_HOME = "user.home";

  public static final String REBEL_XML = "rebel.xml";
  public static final String REBEL_REMOTE_XML = "rebel-remote.xml";

  // do full server reinit on sync.
  public static final String REMOTE_REINIT_ON_SYNC = "rebel.intellij.remote.reinit_on_sync";

  // to turn off intellij license verification
  public static final String IGNORE_IDEA_LICENSE_CHECK = "rebel.intellij.ignore.license";

  /* notifications */
  public static final String NOTIFY_ACHIEVEMENTS_KEY = "notify.achievements";
  public static final String NOTIFY_JREBEL_FAIL_KEY = "notify.jrebel.fail";
  public static final String REBEL_INTELLIJ_NOTIFICATIONS_OFF = "rebel.intellij.notifications.off";
  public static final String PATCH_64BIT_LINUX = "rebel.intellij.patch64linux";

  /**
   * Read once when the class loads; Boolean.getBoolean is true only when the system property
   * equals true ignoring case, so an absent or any other value gives false.
   */
  public static final boolean FEATURE_FLAG_ENABLED = Boolean.getBoolean("rebel.ide.featureflag");

  public static final String REMOTING_USE_LISTENERS = "rebel.intellij.remoting_listeners";

  /* IntelliJ specific identifiers */
  public static final String INTELLIJ_ID = "intellij";
  public static final String PLUGIN_ID = "JRebelPlugin";
}
