/*
 * Shared constants for the settings code: file and directory names such as the properties, log and
 * rebel XML files, system and property keys (most with the rebel.intellij prefix), two wait and
 * time values, IDE and plugin identifiers, and three numeric license preference codes.
 */
package com.talnolio.javarebel.idea.plugin.settings;

/**
 * Settings constants.
 */
public class Constants {

  public static final String JREBEL_PROPERTIES = "jrebel.properties"; //$NON-NLS-1$
  public static final String REBEL_STATS_TIME = "rebel.stats.time"; //$NON-NLS-1$
  public static final String DEFAULT_LOGFILE_NAME = "jrebel.log"; //$NON-NLS-1$
  /**
   * Key of the standard Java system property that holds the user's home directory.
   */
  public static final String USER_HOME = "user.home"; //$NON-NLS-1$
  public static final String JREBEL_DIRECTORY = ".jrebel"; //$NON-NLS-1$
  public static final String REBEL_XML = "rebel.xml"; //$NON-NLS-1$
  public static final String REBEL_REMOTE_XML = "rebel-remote.xml"; //$NON-NLS-1$
  /**
   * Wait time in milliseconds. It is shorter than the 500 ms save buffer in ConfigurationAdapter.
   */
  public static final int SYNCBUFFER_WAIT_TIME_MS = 200;
  public static final int DEFAULT_REDEPLOY_TIME = 146;
  /**
   * The keys from here to the notification and environment entries are property names to look up,
   * not values.
   */
  public static final String IGNORE_IDEA_LICENSE_CHECK = "rebel.intellij.ignore.license"; //$NON-NLS-1$
  public static final String IDEA_LOG = "rebel.intellij.log"; //$NON-NLS-1$
  public static final String DISABLE_REINIT_REMOTING_ON_REBELXML_CHANGE = "rebel.intellij.remoting_reinit_listener"; //$NON-NLS-1$
  public static final String NOTIFY_ACHIEVEMENTS_KEY = "notify.achievements"; //$NON-NLS-1$
  public static final String NOTIFY_JREBEL_FAIL_KEY = "notify.jrebel.fail"; //$NON-NLS-1$
  public static final String REBEL_INTELLIJ_STRUCTWINDOW = "rebel.intellij.structwindow"; //$NON-NLS-1$
  public static final String REBEL_INTELLIJ_NOTIFICATIONS_OFF = "rebel.intellij.notifications.off"; //$NON-NLS-1$
  public static final String PATCH_64BIT_LINUX = "rebel.intellij.patch64linux"; //$NON-NLS-1$
  public static final String REMOTING_USE_LISTENERS = "rebel.intellij.remoting_listeners"; //$NON-NLS-1$
  public static final String REBEL_NOTIFICATION_URL = "rebel.notification.url"; //$NON-NLS-1$
  public static final String REBEL_ENV_IDE = "rebel.env.ide"; //$NON-NLS-1$
  public static final String INTELLIJ_ID = "intellij"; //$NON-NLS-1$
  public static final String PLUGIN_ID = "JRebelPlugin"; //$NON-NLS-1$
  /**
   * License preference codes are 0, 1 and 2, and each names where a license comes from. Code
   * comparing a stored preference must use these constants.
   */
  public static final int LIC_PREF_FILE = 0;
  public static final int LIC_PREF_LICENSE_SERVER = 1;
  public static final int LIC_PREF_MYJREBEL_OR_PERHAPS_TOKEN = 2;

}
