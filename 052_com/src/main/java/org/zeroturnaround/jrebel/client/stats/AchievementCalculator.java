package org.zeroturnaround.jrebel.client.stats;

/**
 * Decides whether the redeploy stats give an achievement popup and which one, from the stats and
 * the redeploy count and saved hours at the last popup (null before the first).
 */
public class AchievementCalculator {

  public enum Achievement {
    NONE, REDEPLOY_1, REDEPLOY_100, REDEPLOY_N, HOUR_24, HOUR_40, HOUR_80, HOUR_160, HOUR_320
  }

  private static final int[] HOURS = {320, 160, 80, 40, 24};
  private static final Achievement[] HOUR_ACHIEVEMENTS = {
      Achievement.HOUR_320, Achievement.HOUR_160, Achievement.HOUR_80, Achievement.HOUR_40, Achievement.HOUR_24};

  /**
   * Nothing to show before the first redeploy or when the redeploy count has not changed; off a
   * milestone count, also nothing when the saved hours have not changed.
   */
  public static boolean shouldShow(StatsFile stats, Integer lastDeployCount, Integer lastHours) {
    int deploys = (int) stats.getTotalNumberOfRedeploys();
    if (deploys == 0 || Integer.valueOf(deploys).equals(lastDeployCount)) {
      return false;
    }
    return isMilestone(deploys) || !Integer.valueOf((int) stats.getTotalSavedTime().toHours()).equals(lastHours);
  }

  /**
   * The highest hours milestone crossed since the last popup comes first, then the redeploy
   * count milestones (1, 100, and every further hundred up to 600).
   */
  public static Achievement whatToShow(StatsFile stats, Integer lastDeployCount, int lastPopupAt) {
    long hours = stats.getTotalSavedTime().toHours();
    for (int i = 0; i < HOURS.length; i++) {
      if (lastPopupAt < HOURS[i] && HOURS[i] <= hours) {
        return HOUR_ACHIEVEMENTS[i];
      }
    }
    long deploys = stats.getTotalNumberOfRedeploys();
    if (deploys == 1) {
      return Achievement.REDEPLOY_1;
    }
    if (deploys == 100) {
      return Achievement.REDEPLOY_100;
    }
    if (deploys >= 200 && deploys <= 600 && deploys % 100 == 0) {
      return Achievement.REDEPLOY_N;
    }
    return Achievement.NONE;
  }

  private static boolean isMilestone(int deploys) {
    return deploys == 1 || deploys % 100 == 0;
  }
}
