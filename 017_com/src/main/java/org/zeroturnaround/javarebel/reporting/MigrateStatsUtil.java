package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Class for resetting migration stats once they have been sent.
 * 
 */
public class MigrateStatsUtil {
    public static void notifyStatsSentSuccessfully(Preferences prefs) {
    	// Only this one key is cleared after a successful send; no other migration preference is
    	// reset here.
    	prefs.remove("migration.ztlm-automigrated-at");
    }
}
