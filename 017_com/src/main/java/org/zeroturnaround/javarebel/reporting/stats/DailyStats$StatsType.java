/*
 * Defines four fixed instances of a uX-based enumeration-like type that tags startups and reloads;
 * DailyStats.registerReload replaces LASTSEEN with the type of the latest known startup, and
 * registerStartup ignores it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.uX;

final class DailyStats$StatsType extends uX {
  public static final DailyStats$StatsType UNKNOWN = new DailyStats$StatsType("UNKNOWN", 0);
  public static final DailyStats$StatsType LEGACY = new DailyStats$StatsType("LEGACY", 1);
  public static final DailyStats$StatsType CURRENT = new DailyStats$StatsType("CURRENT", 2);
  
  //resolved by findLastSeenType()
  public static final DailyStats$StatsType LASTSEEN = new DailyStats$StatsType("LASTSEEN", 3);

  private static final DailyStats$StatsType[] VALUES = {UNKNOWN, LEGACY, CURRENT, LASTSEEN};

  /**
   * Returns a new copy of the array, so callers changing it leave VALUES untouched.
   */
  public static DailyStats$StatsType[] values() throws CloneNotSupportedException {
    return (DailyStats$StatsType[]) VALUES.clone();
  }

  public static DailyStats$StatsType valueOf(String name) {
    return (DailyStats$StatsType) uX.valueOf(DailyStats$StatsType.class, name);
  }
  
  private DailyStats$StatsType(String name, int ordinal) {
    super(name, ordinal);
  }
}
