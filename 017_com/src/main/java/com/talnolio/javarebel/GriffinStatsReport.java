/*
 * Base for IDENTIFY reports; populate adds griffinCoreUsed with the core version, but only when
 * that version starts with 6.0-M.
 */
package com.talnolio.javarebel;

public abstract class GriffinStatsReport extends AbstractUserReport {

  // true when the core's specification version is a 6.0 milestone
  public static final boolean griffinCoreUsed;

  /**
   * Holds the StatisticsReport class, not this one, so the version read is that of
   * StatisticsReport's package.
   */
  static Class pluginClass;

  static {
    Class cls = pluginClass;
    if (cls == null) {
      cls = new StatisticsReport[0].getClass().getComponentType();
      pluginClass = cls;
    }
    // Computed once at class load, so the check keeps the same value for the whole run.
    griffinCoreUsed = cls.getPackage().getSpecificationVersion().startsWith("6.0-M");
  }

  public GriffinStatsReport(License session) {
    super(session);
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }

  protected void populate() {
    if (griffinCoreUsed) {
      Class cls = pluginClass;
      if (cls == null) {
        cls = new StatisticsReport[0].getClass().getComponentType();
        pluginClass = cls;
      }
      put("griffinCoreUsed", cls.getPackage().getSpecificationVersion());
    }
  }

}
