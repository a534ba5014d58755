/*
 * Daemon thread that turns class reload events into reload statistics every five seconds.
 * ModuleClassListener, registered by the constructor, sets reloadPending and adds module names to
 * changedModules from other threads. On each tick this thread drains those names, writes one
 * reload record, notifies redeploy observers and clears the flag. Application info is refreshed on
 * every tick, whether or not a reload happened.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.Internal;
import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Collection;
import java.util.HashSet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class RedeployThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");
    private static final long REDEPLOY_INTERVAL_MS = 5000;
    final Collection<String> changedModules;
    private final MetricsStatistics statistics;
    /**
     * Volatile, so a flag set by a listener thread is seen by this loop.
     */
    volatile boolean reloadPending;

    public RedeployThread(MetricsStatistics statistics) {
        super("rebel-redeploy-thread");
        this.changedModules = new HashSet();
        setDaemon(true);
        this.statistics = statistics;
        ReloaderFactory.getInstance().addClassReloadListener(new ModuleClassListener(this));
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        boolean isJr6 = InternalFactory.getInstance().getCoreVersion() == Internal.CoreVersion.CORE_JR6;
        try {
            while (true) {
                Thread.sleep(REDEPLOY_INTERVAL_MS);
                if (this.reloadPending) {
                    // Stays null when no module was recorded, and writeReload then receives null.
                    String[] modules = null;
                    if (!this.changedModules.isEmpty()) {
                        synchronized (this.changedModules) {
                            modules = this.changedModules.toArray(new String[this.changedModules.size()]);
                            this.changedModules.clear();
                        }
                    }
                    this.statistics.writeReload(modules, isJr6);
                    StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
                    this.reloadPending = false;
                }
                this.statistics.updateAppInfo();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the thread, and the flag is restored before logging.
            Thread.currentThread().interrupt();
            LOG.error(e);
        }
    }
}
