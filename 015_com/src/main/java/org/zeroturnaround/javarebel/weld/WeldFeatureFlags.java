/*
 * Reads two boolean configuration flags once, at class initialization, so later configuration
 * changes are not seen.
 */
package org.zeroturnaround.javarebel.weld;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class WeldFeatureFlags {

  private WeldFeatureFlags() {
    // Prevent creating instance of this class
  }

  private static final String DISABLE_SCANNING_KEY = "rebel.weld2.disable_scanning";
  private static final String USE_FILESYSTEM_NOTIFICATIONS_KEY = "rebel.weld2.use_filesystem_notifications";

  public static final boolean DISABLE_SCANNING = ConfigurationFactory.getInstance().getBoolean(DISABLE_SCANNING_KEY);
  /**
   * Defaults to true when unset. DISABLE_SCANNING uses the configuration's own default.
   */
  public static final boolean USE_FILESYSTEM_NOTIFICATIONS = ConfigurationFactory.getInstance().getBoolean(USE_FILESYSTEM_NOTIFICATIONS_KEY, true);
}
