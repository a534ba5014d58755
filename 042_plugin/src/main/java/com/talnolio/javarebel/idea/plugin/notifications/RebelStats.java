package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.Util;

/**
 * A data carrier that can calculate
 * the number of hours saved (the metric) from the statistics data.
 */
public class RebelStats {
    long totalRedeployCount;
    long lastPopupAt;

    public int hoursSaved() {
        int secPerRedepoy = Util.getJRebelStatsTime();
        // Multiplies in long before dividing, and the integer division truncates. For example, 250
        // redeploys × 30 s = 7500 s gives 2 hours. Negative results become 0.
        int saved = (int) (totalRedeployCount * secPerRedepoy / 3600);
        return (saved >= 0 ? saved : 0);
    }
}
