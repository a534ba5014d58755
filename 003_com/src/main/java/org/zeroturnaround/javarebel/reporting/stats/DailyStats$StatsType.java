/*
 * Fixed set of four named, numbered constants telling DailyStats which kind a startup or reload
 * belongs to: LEGACY and CURRENT are counted, UNKNOWN is ignored, and LASTSEEN on a reload asks
 * DailyStats to reuse the kind seen within the past week.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.tx;

final class DailyStats$StatsType extends tx {

  public static final DailyStats$StatsType UNKNOWN = new DailyStats$StatsType("UNKNOWN", 0);
  public static final DailyStats$StatsType LEGACY = new DailyStats$StatsType("LEGACY", 1);
  public static final DailyStats$StatsType CURRENT = new DailyStats$StatsType("CURRENT", 2);
  public static final DailyStats$StatsType LASTSEEN = new DailyStats$StatsType("LASTSEEN", 3);

  private static final DailyStats$StatsType[] VALUES = {UNKNOWN, LEGACY, CURRENT, LASTSEEN};

  /**
   * Returns a clone so callers cannot change the shared array.
   */
  public static DailyStats$StatsType[] values() throws CloneNotSupportedException {
    return (DailyStats$StatsType[]) VALUES.clone();
  }

  public static DailyStats$StatsType valueOf(String name) {
    return (DailyStats$StatsType) tx.valueOf(DailyStats$StatsType.class, name);
  }

  private DailyStats$StatsType(String name, int ordinal) {
    super(name, ordinal);
  }

}
