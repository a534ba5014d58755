package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.Util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.StatsFile;

/**
 * Holds the stats file and runs the stats notification popup on refresh.
 */
public class StatsFileManager {

    private static final Log log = Log.getInstance(StatsFileManager.class);
    private static final String STATS_FILENAME = "javarebel.stats";
    /**
     * Field initializers run before the constructor body, so the file exists, or creation was
     * attempted, before StatsFile opens it.
     */
    File file = createStatsFile();
    private static StatsFileManager manager;
    private StatsFile stats;
    private StatsNotificationPopup popup;

    /**
     * Singleton. Use {@link #getInstance()} to obtain the instance.
     */
    private StatsFileManager() {
        // An IOException here is only logged. The instance is still returned and may hold null
        // stats or popup.
        try {
            stats = new StatsFile(file);
            popup = new StatsNotificationPopup(stats);
            // The first refresh also runs the achievement popup check.
            refresh();  // init stats
        }
        catch (IOException e) {
            log.error(e);
        }
    }

    public static StatsFileManager getInstance() {
        if (manager == null) {
            manager = new StatsFileManager();
        }
        return manager;
    }

    private File createStatsFile() {
        File file = new File(Util.ensureJRebelPropertiesDir(), STATS_FILENAME);
        // A creation failure is printed, and the File is returned anyway.
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Refresh the stats. Be careful of the exceptions. Performs IO.
     *
     * @throws IOException if refreshing the stats fails
     */
    public void refresh() throws IOException {
        // Stats are reloaded before the popup check so it sees the new totals.
        stats.refresh();
        popup.run();
    }

    public StatsFile getStats() {
        return stats;
    }

    public StatsNotificationPopup getPopup() {
        return popup;
    }
}
