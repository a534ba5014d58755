/*
 * Daemon thread that, every five seconds, folds reload events and queued FeatureStats into
 * StatsRecorder's entries and counters. The constructor registers a reload listener and a feature
 * listener, each given this thread. run drains classReloaded and pendingStats once per pass. The
 * static getters read StatsRecorder fields directly, without locking.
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

/**
 * Background thread that periodically records class reloads and feature statistics.
 */
public class RedeployThread extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");

	/**
	 * Five seconds pass between passes, so all reloads within one pass count once.
	 */
	private static final long pollIntervalMs = 5000;
	/**
	 * Volatile so that a write from another thread is seen by the next pass.
	 */
	volatile boolean classReloaded = false;

	public static long getReloadCount() {
		return StatsRecorder.firstEntryTime;
	}

	public static long getRedeployCount() {
		return StatsRecorder.totalEntries;
	}

	public static long getLicenseNotifyCount() {
		return StatsRecorder.sessionEntryCount;
	}

	public static int getMethodChangeCount() {
		return StatsRecorder.redeployCount30Days;
	}

	public static int getFieldChangeCount() {
		return StatsRecorder.redeployCount365Days;
	}

	public static int getAddedMemberCount() {
		return StatsRecorder.historyLengthInDays;
	}

	public static int getSuperClassChangeCount() {
		return StatsRecorder.superClassChanges30Days;
	}

	public static int getSuperClassChangeTotal() {
		return StatsRecorder.superClassChanges365Days;
	}

	public static int getInterfaceChangeCount() {
		return StatsRecorder.interfaceChanges30Days;
	}

	public static int getInterfaceChangeTotal() {
		return StatsRecorder.interfaceChanges365Days;
	}

	public static int getInitializerCount() {
		return StatsRecorder.autoInitializers30Days;
	}

	public static int getInitializerTotal() {
		return StatsRecorder.autoInitializers365Days;
	}

	/**
	 * Shared list, guarded by its own monitor while run drains it.
	 */
	final List<FeatureStats> pendingStats = new ArrayList<FeatureStats>();

	public RedeployThread() {
		super("rebel-redeploy-thread");
		setDaemon(true);

		// register event listeners
		ReloaderFactory.getInstance().addClassReloadListener(new ClassLoadFlagListener(this));
		FeatureStatsFactory.getInstance().addFeatureEventListener(new FeatureStatsCollector(this));
	}

	public void run() {
		// Called once, before the loop increments any counter.
		StatsRecorder.ensureLoaded();

		while(true) {
			try {
				Thread.sleep(pollIntervalMs);

				// Count the number of times a reload happened overall:
				if (classReloaded) {
					StatsRecorder.writeStartupEntry();
					StatsRecorder.totalEntries++;
					StatsRecorder.sessionEntryCount++;
					InternalFactory.getInstance().getLicenseIntegration().notifyClassReloaded();

					classReloaded = false;
				}

				// The unlocked isEmpty check skips the lock on idle passes; a stat added just
				// after the check is handled on the next pass.
				if (!pendingStats.isEmpty()) { // only synchronize if list has actually things
					synchronized(pendingStats) {
						Iterator<FeatureStats> it = pendingStats.iterator();
						while (it.hasNext()) {
							FeatureStats stats = it.next();

							// Each stat is written, counted into both the 30-day and 365-day
							// totals, then removed, all while holding the list lock.
							StatsRecorder.writeFeatureStats(stats);

							// Count some stat things
							if (stats.isSuperClassChanged()) {
								StatsRecorder.superClassChanges30Days++;
								StatsRecorder.superClassChanges365Days++;
							}

							if (stats.isInterfacesChanged()) {
								StatsRecorder.interfaceChanges30Days++;
								StatsRecorder.interfaceChanges365Days++;
							}

							// For example, 3 auto field initializers add 3 to each window, while
							// zero or negative values add nothing.
							int autoinit = stats.getNumAutoFieldInitializers();
							if (autoinit > 0) {
								StatsRecorder.autoInitializers30Days += autoinit;
								StatsRecorder.autoInitializers365Days += autoinit;
							}

							it.remove();
						}
					}
				}

			} catch (InterruptedException e) {
				// An interrupt is logged and ends the thread; the loop has no other exit.
				LOG.error(e);
				return;
			}
		}
	}

	/**
	 * Only writes a heartbeat through StatsRecorder and changes no counter here.
	 */
	public static void resetCounters() {
		StatsRecorder.writeHeartbeat();
	}
}
