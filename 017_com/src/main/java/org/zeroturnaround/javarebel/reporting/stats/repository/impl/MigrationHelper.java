/*
 * Moves statistics from old text files under the base directory into the repository. Each daily
 * file whose name matches the date pattern feeds that day's counters and properties, and then the
 * single reload log feeds per-day reload counts and the running totals. Opened files are queued in
 * toDelete and removed only after repository.commit() succeeds, so a failed commit leaves them for
 * a later run.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class MigrationHelper {

	private static final long MILLIS_PER_DAY = 86400000L;

	public static final String HEARTBEAT_LINE = "--- heartbeat ---";
	public static final String STARTUP_LINE = "startup";
	public static final String RUNNING_LINE = "running";
	public static final String RELOAD_LINE = "reload";
	public static final String PROPERTY_LINE = "plugininfo";
	public static final String REMOTE_SYNC_LINE = "remoteSync";
	public static final String RELOADABLE_CLASSES = "reloadable-classes";
	public static final String MAX_MEMORY_USED = "max-memory-used";

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Logger log = LoggerFactory.getLogger("Core-Stat");
	private final StatisticsRepository repository;
	private final File rebelBase;
	/**
	 * Files read in this run; a file that fails to open is never added.
	 */
	private final List toDelete = new ArrayList();
	private final SimpleDateFormat dateFormat;
	private final StatisticsTime time;

	public MigrationHelper(StatisticsRepository repo, File rebelBase, StatisticsTime time) {
		this.time = time;
		this.repository = repo;
		this.rebelBase = rebelBase;
		this.dateFormat = getDailyUpdateFileFormat();
	}

	private SimpleDateFormat getDailyUpdateFileFormat() {
		// The quoted parts are literals, so only the digits between javarebel_ and .stats are
		// parsed, as yyyyMMdd.
		return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
	}

	public void migrate() {
		readDailyStatistics(rebelBase);
		readReloads(new File(rebelBase, "javarebel.stats"));

		if (repository.commit()) {
			Iterator files = toDelete.iterator();
			while (files.hasNext()) {
				File file = (File) files.next();
				if (!file.delete()) {
					log.warn("Failed to delete file {}", file);
				}
			}
			// Cleared so a repeated migrate call does not retry the same deletions; on a failed
			// commit the list is kept.
			toDelete.clear();
		} else {
			log.error("Failed to migrate metrics statistics");
		}
	}

	private void readDailyStatistics(File dir) {
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			Date date = parseStatisticFilename(file);
			if (date != null) {
				initDailyStatistics(new File(dir, file), time.getDayIdFromUTCTime(date.getTime()));
			}
		}
	}

	/**
	 * A quick name check runs first; any name the formatter then rejects gives null, so that file
	 * is skipped.
	 */
	private Date parseStatisticFilename(String fileName) {
		if (!fileName.startsWith("javarebel_") || !fileName.endsWith(".stats")) {
			return null;
		}
		try {
			return dateFormat.parse(fileName);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Lines are split on colons and dispatched by their first token, and unknown tokens are
	 * ignored. Properties collect in one map that is written once for the day, and the file is
	 * queued in finally even if reading stopped early.
	 */
	private void initDailyStatistics(File file, long day) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
			try {
				Map props = new HashMap();
				String line;
				while ((line = reader.readLine()) != null) {
					String[] items = line.split(":");
					if (STARTUP_LINE.equals(items[0])) {
						parseStartupLine(items, day);
					} else if (PROPERTY_LINE.equals(items[0])) {
						parsePropertyLine(items, props);
					} else if (RUNNING_LINE.equals(items[0])) {
						parseRunningLine(items, day);
					} else if (RELOAD_LINE.equals(items[0])) {
						parseReloadLine(items, day);
					} else if (RELOADABLE_CLASSES.equals(items[0])) {
						parseStatLine(DailyFieldId.RELOADABLE_CLASSES_COUNT, items, day);
					} else if (MAX_MEMORY_USED.equals(items[0])) {
						parseStatLine(DailyFieldId.MAX_MEMORY_USED, items, day);
					}
				}
				repository.setDailyProperties(day, props);
			} finally {
				reader.close();
				toDelete.add(file);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Counts the items after the first two, e.g. reload:a:b:c has four items and adds two.
	 */
	private void parseReloadLine(String[] items, long day) {
		repository.incrementDailyField(day, DailyFieldId.TRACKED_RELOAD_COUNT, items.length - 2);
	}

	/**
	 * Reloads on consecutive lines with the same day add up in dailyReloadCount, which is flushed
	 * when the day changes and once after the loop: timestamps on days 5, 5, 6 add 2 to day 5,
	 * then 1 to day 6.
	 */
	private void readReloads(File reloadStatsFile) {
		// Above 32 MiB (33554432 bytes) the file is skipped, so it is neither deleted nor used for
		// the totals.
		if (reloadStatsFile.length() > 1024l * 1024l * 32l) {
			log.warn("Failed to read statistics from {} - file too large", reloadStatsFile);
			return;
		}

		log.info("Read statistics from {}", reloadStatsFile);

		int reloadsSinceHeartbeat = 0;
		long firstRedeploy = Long.MAX_VALUE;
		long lastRedeploy = Long.MIN_VALUE;
		long reloadCount = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(reloadStatsFile), UTF_8));
			try {
				long currentDay = -1;
				int dailyReloadCount = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					String[] items = line.split(":");
					if (items.length == 1) {
						if (HEARTBEAT_LINE.equals(line)) {
							reloadsSinceHeartbeat = 0;
						} else {
							// Counts every non-heartbeat line, even one whose timestamp did not
							// parse.
							reloadsSinceHeartbeat++;
							long reloadTime = parseReloadTimestamp(line);
							long day = time.getDayIdFromUTCTime(reloadTime);
							if (currentDay != day) {
								if (currentDay != -1) {
									repository.incrementDailyField(currentDay, DailyFieldId.RELOAD_COUNT, dailyReloadCount);
									dailyReloadCount = 0;
								}
								currentDay = day;
							}
							if (reloadTime != -1) {
								lastRedeploy = Math.max(lastRedeploy, reloadTime);
								firstRedeploy = Math.min(firstRedeploy, reloadTime);
								reloadCount++;
								dailyReloadCount++;
							}
						}
					} else if (items.length == 2 && REMOTE_SYNC_LINE.equals(items[0])) {
						parseRemoteSyncTimestamp(items[1]);
					}
				}
				if (currentDay != -1) {
					repository.incrementDailyField(currentDay, DailyFieldId.RELOAD_COUNT, dailyReloadCount);
				}
			} finally {
				reader.close();
				toDelete.add(reloadStatsFile);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		// Written even after a read error; with no valid timestamps, first and last stay
		// Long.MAX_VALUE and Long.MIN_VALUE.
		repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, reloadsSinceHeartbeat);
		repository.setCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, reloadCount);
		repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, firstRedeploy);
		repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, lastRedeploy);
	}

	private void parseRemoteSyncTimestamp(String ts) {
		long time = parseLong(ts);
		if (time < 0) {
			return;
		}
		// The day is plain millis divided by a day, e.g. 172800000 gives day 2.
		repository.incrementDailyField(time / MILLIS_PER_DAY, DailyFieldId.REMOTE_SYNC_COUNT, 1);
		repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
	}

	private long parseReloadTimestamp(String ts) {
		long time = parseLong(ts);
		// Any negative or unparsable value becomes -1, which readReloads treats as no timestamp.
		if (time < 0) {
			return -1;
		}
		return time;
	}

	private long parseLong(String ts) {
		try {
			return Long.parseLong(ts);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void parseStatLine(DailyFieldId field, String[] items, long day) {
		long value = parseLong(items[2]);
		// Keeps the larger of the stored value (0 if absent) and the new one: stored 100 and a
		// line value of 80 stays 100.
		repository.setDailyField(day, field, Math.max(repository.getDailyField(day, field, 0), value));
	}

	/**
	 * Lines with fewer than three items are ignored. A fourth item is a heap size kept as the
	 * day's maximum, and passing it as the default stores the first value unchanged.
	 */
	private void parseStartupLine(String[] items, long day) {
		if (items.length < 3) {
			return;
		}
		repository.incrementDailyField(day, DailyFieldId.STARTUP_COUNT, 1);
		if (items.length > 3) {
			int heapSize = Integer.parseInt(items[3]);
			repository.setDailyField(day, DailyFieldId.MAX_HEAP_SIZE, Math.max(heapSize, repository.getDailyField(day, DailyFieldId.MAX_HEAP_SIZE, heapSize)));
		}
	}

	private void parseRunningLine(String[] items, long day) {
		// more than three items means a redeploy, otherwise a startup; the last item is the duration in seconds
		long time = parseLong(items[items.length - 1]);
		if (items.length > 3) {
			repository.incrementDailyField(day, DailyFieldId.DEPLOY_COUNT, 1);
			// Seconds become milliseconds, so a duration of 12 adds 12000.
			repository.incrementDailyField(day, DailyFieldId.TOTAL_DEPLOY_TIME, time * 1000l);
		} else {
			repository.incrementDailyField(day, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
			repository.incrementDailyField(day, DailyFieldId.TOTAL_STARTUP_TIME, time * 1000l);
		}
	}

	private void parsePropertyLine(String[] items, Map props) {
		// A later line with the same key overwrites an earlier one, and a three-item line stores
		// an empty value.
		props.put(items[2], items.length > 3 ? items[3] : "");
	}

}
