/*
 * Daemon thread that turns class reload and feature-stat events into StatsFile records every five
 * seconds. The constructor registers two listeners, which set a volatile flag and queue
 * FeatureStats. run first forces StatsFile to load its counters; then each cycle records at most
 * one reload for the flag and drains the queue under its lock. The static getters read StatsFile's
 * counters, which hold the loaded file's values plus this thread's increments.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.FeatureStatsFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class RedeployStats
extends Thread {
    private static final Logger logger = LoggerFactory.getLogger("Core-Stat");
    /**
     * Set by the class listener and cleared by run; any number of class events within one sleep
     * count as a single reload.
     */
    private volatile boolean classChanged;
    /**
     * Filled by the feature listener and emptied by run, both holding this list's own monitor.
     */
    private final List pendingStats = new ArrayList();

    public static long getFirstTimestamp() {
        return StatsFile.firstTimestamp;
    }

    public static long getTotalReloads() {
        return StatsFile.totalReloads;
    }

    public static long getReloadsSinceHeartbeat() {
        return StatsFile.reloadsSinceHeartbeat;
    }

    /**
     * Recent and yearly reload counts come only from loading the file; run does not increment
     * them.
     */
    public static int getRecentReloads() {
        return StatsFile.recentReloads;
    }

    public static int getYearlyReloads() {
        return StatsFile.yearlyReloads;
    }

    public static int getSpanDays() {
        return StatsFile.spanDays;
    }

    public static int getRecentSuperClassChanges() {
        return StatsFile.recentSuperClassChanges;
    }

    public static int getYearlySuperClassChanges() {
        return StatsFile.yearlySuperClassChanges;
    }

    public static int getRecentInterfaceChanges() {
        return StatsFile.recentInterfaceChanges;
    }

    public static int getYearlyInterfaceChanges() {
        return StatsFile.yearlyInterfaceChanges;
    }

    public static int getRecentAutoFieldInits() {
        return StatsFile.recentAutoFieldInits;
    }

    public static int getYearlyAutoFieldInits() {
        return StatsFile.yearlyAutoFieldInits;
    }

    /**
     * The listeners start collecting here, but nothing is written until the thread is started.
     */
    public RedeployStats() {
        super("rebel-redeploy-thread");
        this.setDaemon(true);
        ReloaderFactory.getInstance().addClassReloadListener(new RedeployClassListener2(this));
        FeatureStatsFactory.getInstance().addFeatureEventListener(new RedeployFeatureListener(this));
    }

    @Override
    public void run() {
        // Its body is empty; the call makes the JVM initialize StatsFile, which loads the stats
        // file before the loop begins.
        StatsFile.initialize();
        try {
            do {
                Thread.sleep(5000);
                if (this.classChanged) {
                    StatsFile.logReload();
                    StatsFile.totalReloads = StatsFile.totalReloads + 1L;
                    StatsFile.reloadsSinceHeartbeat = StatsFile.reloadsSinceHeartbeat + 1;
                    InternalFactory.getInstance().getLicenseIntegration().notifyClassReloaded();
                    this.classChanged = false;
                }
                if (this.pendingStats.isEmpty()) continue;
                List list = this.pendingStats;
                synchronized (list) {
                    Iterator statsIt = this.pendingStats.iterator();
                    while (statsIt.hasNext()) {
                        FeatureStats stats = (FeatureStats)statsIt.next();
                        StatsFile.logFeatureStats(stats);
                        if (stats.isSuperClassChanged()) {
                            StatsFile.recentSuperClassChanges = StatsFile.recentSuperClassChanges + 1;
                            StatsFile.yearlySuperClassChanges = StatsFile.yearlySuperClassChanges + 1;
                        }
                        if (stats.isInterfacesChanged()) {
                            StatsFile.recentInterfaceChanges = StatsFile.recentInterfaceChanges + 1;
                            StatsFile.yearlyInterfaceChanges = StatsFile.yearlyInterfaceChanges + 1;
                        }
                        // Example: a FeatureStats with 3 auto field initializers adds 3 to both
                        // the recent and the yearly total.
                        if (stats.getNumAutoFieldInitializers() > 0) {
                            StatsFile.recentAutoFieldInits = StatsFile.recentAutoFieldInits + stats.getNumAutoFieldInitializers();
                            StatsFile.yearlyAutoFieldInits = StatsFile.yearlyAutoFieldInits + stats.getNumAutoFieldInitializers();
                        }
                        // Removing each entry after it is logged leaves the list empty for the
                        // next cycle.
                        statsIt.remove();
                    }
                }
            } while (true);
        }
        catch (InterruptedException ie) {
            // Interruption is the only way out of the loop, and it ends the thread.
            logger.error(ie);
            return;
        }
    }

    public static void writeHeartbeat() {
        StatsFile.logHeartbeat();
    }

    /**
     * Static accessors for the listeners; setClassChanged returns its argument.
     */
    static boolean setClassChanged(RedeployStats redeployStats, boolean classChanged) {
        redeployStats.classChanged = classChanged;
        return classChanged;
    }

    static List getPendingStats(RedeployStats redeployStats) {
        return redeployStats.pendingStats;
    }
}
