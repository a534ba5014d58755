package org.zeroturnaround.jrebel.core.weld;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Property wrapper of weld specific feature configuration
 */
public class WeldFeatureFlags {

  private WeldFeatureFlags() {
  }

  /**
   * Set to true if you want to completely disable weld specific scanning
   */
  private static final String DISABLE_SCANNING_KEY = "rebel.weld2.disable_scanning";
  /**
   * Read once at class initialization; changing the property later has no effect in the running
   * JVM.
   */
  public static final boolean DISABLE_SCANNING = ConfigurationFactory.getInstance().getBoolean(DISABLE_SCANNING_KEY);

}
