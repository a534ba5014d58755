/*
 * Keeps reload statistics in an append-only text file named javarebel.stats and in static
 * counters. Class initialization finds the file and loads the counters from it. The file sits next
 * to the rebel jar when one exists there, and otherwise in the user rebel home. If that directory
 * cannot be created, every later append is skipped. Each line is one of three things: a reload
 * time in milliseconds, a feature record millis:superclass:interfaces:initializers, or a heartbeat
 * marker. The log methods append those same formats, so loadStats reads back what they write.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class StatsFile
implements StatsFileNames {
    private static final Logger logger = LoggerFactory.getLogger("Core-Stat");
    static int recentReloads = 0;
    static int yearlyReloads = 0;
    static int reloadsSinceHeartbeat = 0;
    static int spanDays = 0;
    static long firstTimestamp = 0L;
    static long totalReloads = 0L;
    static int yearlyAutoFieldInits = 0;
    static int recentAutoFieldInits = 0;
    static int yearlyInterfaceChanges = 0;
    static int recentInterfaceChanges = 0;
    static int yearlySuperClassChanges = 0;
    static int recentSuperClassChanges = 0;
    /**
     * True only when no file location could be found during class initialization.
     */
    private static final boolean statsDisabled;

    static {
        File statsFile = StatsFile.getStatsFile();
        if (statsFile != null && statsFile.exists()) {
            StatsFile.loadStats(statsFile);
        }
        statsDisabled = statsFile == null;
    }

    /**
     * Empty; a call just ensures the static initializer has run.
     */
    static void initialize() {
    }

    /**
     * Returns the user-home file even when it does not exist yet; FileWriter in append mode
     * creates it on the first write.
     */
    private static File getStatsFile() {
        File parentDir = RebelJarUtil.getRebelJarPath().getParentFile();
        File statsFile = new File(parentDir, "javarebel.stats");
        if (!statsFile.exists()) {
            File userRebelDir = RebelEnvironment.getUserRebelHomeDir();
            if (!userRebelDir.exists() && !userRebelDir.mkdirs()) {
                logger.log("could not create directory for statistics (" + userRebelDir + "), " + "disabling statistics writing");
                return null;
            }
            statsFile = new File(userRebelDir, "javarebel.stats");
        }
        return statsFile;
    }

    /**
     * Sorts lines by shape: the heartbeat marker resets reloadsSinceHeartbeat, a line containing
     * ':' is a feature record, and any other line is a reload timestamp. Example: 100, 200,
     * heartbeat, 300, 300:1:0:2 give totalReloads 3 and reloadsSinceHeartbeat 1.
     */
    private static void loadStats(File f) {
        List timestamps = new ArrayList();
        List featureStats = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            reloadsSinceHeartbeat = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("--- heartbeat ---")) {
                    reloadsSinceHeartbeat = 0;
                    continue;
                }
                if (line.lastIndexOf(":") != -1) {
                    featureStats.add(line);
                    continue;
                }
                ++reloadsSinceHeartbeat;
                timestamps.add(line);
            }
        }
        catch (FileNotFoundException e) {
            logger.error(e);
        }
        catch (IOException e) {
            logger.error(e);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
                logger.error(e);
            }
        }
        // Counts every timestamp line, including ones that later fail to parse.
        totalReloads = timestamps.size();
        firstTimestamp = 0L;
        // First timestamp and span need at least two reload lines; the span is whole days between
        // first and last, so 0 and 172800000 give 2.
        if (timestamps.size() > 1) {
            try {
                long firstTime = Long.parseLong((String)timestamps.get(0));
                long lastTime = Long.parseLong((String)timestamps.get(timestamps.size() - 1));
                firstTimestamp = firstTime;
                spanDays = (int)((lastTime - firstTime) / 86400000L);
            }
            catch (NumberFormatException e1) {
                // A bad first or last line leaves both firstTimestamp and spanDays at 0.
                logger.error(e1);
                spanDays = 0;
            }
        }
        // Recent and yearly counts are measured back from the load time and are not aged
        // afterwards.
        long currentTime = System.currentTimeMillis();
        Iterator reloadIter = timestamps.iterator();
        while (reloadIter.hasNext()) {
            long stamp;
            String timestamp = (String)reloadIter.next();
            try {
                stamp = Long.parseLong(timestamp);
            }
            catch (NumberFormatException e) {
                if (logger.isTraceEnabled()) {
                    logger.errorTrace(e);
                }
                continue;
            }
            if (StatsFile.isWithinLastMonth(currentTime, stamp)) {
                ++recentReloads;
            }
            if (!StatsFile.isWithinLastYear(currentTime, stamp)) continue;
            ++yearlyReloads;
        }
        reloadIter = featureStats.iterator();
        while (reloadIter.hasNext()) {
            long stamp;
            boolean superClassChanged;
            boolean interfacesChanged;
            int n;
            String record = (String)reloadIter.next();
            String[] parts = record.split(":");
            // Records without exactly four ':' separated parts, or with a non-numeric part, are
            // skipped; a flag counts as set only when it is 1.
            if (parts.length != 4) continue;
            try {
                stamp = Long.parseLong(parts[0]);
                superClassChanged = Integer.parseInt(parts[1]) == 1;
                interfacesChanged = Integer.parseInt(parts[2]) == 1;
                n = Integer.parseInt(parts[3]);
            }
            catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.errorTrace(e);
                }
                continue;
            }
            if (StatsFile.isWithinLastMonth(currentTime, stamp)) {
                if (superClassChanged) {
                    ++recentSuperClassChanges;
                }
                if (interfacesChanged) {
                    ++recentInterfaceChanges;
                }
                recentAutoFieldInits += n;
            }
            if (!StatsFile.isWithinLastYear(currentTime, stamp)) continue;
            if (superClassChanged) {
                ++yearlySuperClassChanges;
            }
            if (interfacesChanged) {
                ++yearlyInterfaceChanges;
            }
            yearlyAutoFieldInits += n;
        }
    }

    static void logReload() {
        StatsFile.appendToStatsFile(System.currentTimeMillis() + "\n");
    }

    /**
     * Resets the in-memory count to match what loadStats would compute after this marker.
     */
    public static void logHeartbeat() {
        StatsFile.appendToStatsFile("--- heartbeat ---\n");
        reloadsSinceHeartbeat = 0;
    }

    /**
     * Writes, for example, <millis>:1:0:3 for a superclass change, no interface change and 3 auto
     * field initializers.
     */
    static void logFeatureStats(FeatureStats fs) {
        StringBuffer record = new StringBuffer();
        record.append(System.currentTimeMillis());
        record.append(":").append(fs.isSuperClassChanged() ? "1" : "0");
        record.append(":").append(fs.isInterfacesChanged() ? "1" : "0");
        record.append(":").append(fs.getNumAutoFieldInitializers());
        record.append("\n");
        StatsFile.appendToStatsFile(record.toString());
    }

    /**
     * Reopens the file in append mode on every call and closes it again; I/O errors are logged,
     * not thrown.
     */
    private static void appendToStatsFile(String stats) {
        if (statsDisabled) {
            return;
        }
        File statsFile = StatsFile.getStatsFile();
        FileWriter writer = null;
        try {
            writer = new FileWriter(statsFile, true);
            writer.write(stats);
        }
        catch (IOException e) {
            logger.error(e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * 2592000000 ms is 30 days of 86400000 ms; a future timestamp gives a negative difference and
     * also counts as recent.
     */
    private static boolean isWithinLastMonth(long referenceTime, long eventTime) {
        return referenceTime - eventTime < 2592000000L;
    }

    /**
     * 31536000000 ms is 365 days; a future timestamp counts here too.
     */
    private static boolean isWithinLastYear(long referenceTime, long eventTime) {
        return referenceTime - eventTime < 31536000000L;
    }
}
