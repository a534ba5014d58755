/*
 * Keeps redeploy statistics for one base directory in append-only text files: a long history file
 * and per-day files named from a date pattern. The constructor reads the long history, deletes all
 * but the seven newest daily files and replays the rest into counters and a DailyStats. When
 * serverPresent is non-null, it then writes a startup line and registers listeners that turn
 * collected items into daily lines. Every write goes through writeLine, which stamps the current
 * time, appends one colon-separated line and returns that stamp, so callers record the same time
 * in DailyStats.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.tO;
import com.talnolio.javarebel.vx;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.reporting.stats.DailyStats.StatsType;

public class RedeployStats implements ReportingConstants {
  
 private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  
  private final File baseDir;
	
	/** The time when these statistics were initialized. */
	private final long startupTime = System.currentTimeMillis();
	
	/** Daily statistics, restored from history files */
	private final DailyStats dailyStats = new DailyStats();
	
	/**
	 * Filled while replaying history files and then advanced by writeLastModified; writeHeartbeat
	 * resets the interval count.
	 */
	private int redeployCountLast30Days;
	private int redeployCountLast365Days;
	private int redeployCountThisHeartbeatInterval;
	private int historyLengthInDays;
	
	private long firstSavedRedeploy;
	private long lastSavedRedeploy;
	
	private long totalRedeployCount;
	private long lastRedeployTime;
	
	/**
	 * Incremented by AppSizeStatsListener and read by updateAppInfo; it counts received items
	 * rather than holding a reported size.
	 */
	private volatile int reloadableClassesCount;
	private volatile long reloadableClassesTimestamp = 0;

	private volatile long lastAppSizeSavedTimestamp = 0;
	
	/**
	 * Time of the first reload written in this session, zero until writeLastModified runs.
	 */
	private long firstLocalReloadTimestamp = 0;

	
	public RedeployStats(File fileBaseDir, Boolean serverPresent) {
	  log.trace("Initialize statistics from directory {}", fileBaseDir);
	  
	  this.baseDir = fileBaseDir;
	  
    // Order matters here. Reads finish before writeStartup appends this session's line, so it is
    // not replayed, and pruning runs before replay, so at most seven daily files feed dailyStats.
    File currentFile = new File(fileBaseDir, getUpdateFile());
    if (currentFile.exists()) {
      initStatistics(currentFile);
    }
    
    cleanOlderStatistics(fileBaseDir);
    readDailyStatistics(fileBaseDir);
	  
	  if (serverPresent != null) {
	    
	    // Write startup line to the daily history file.
	    writeStartup(!serverPresent);
	    
	    // add property, state stat listeners
	    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener());
	    
	    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener());
	    
	    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener());

	    StatisticsCollectorFactory.getInstance().addItemAddedListener(new AppSizeStatsListener());
	  }

    log.info("Read done");
	}
	
	public DailyStats getDailyStats() {
		return dailyStats;
	}
	
	public File getBaseDir() {
	  return baseDir;
	}
	
	public long getFirstSavedRedeploy() {
		// Until a redeploy has been saved, the first local reload time is used instead.
	  return firstSavedRedeploy == 0 ? firstLocalReloadTimestamp : firstSavedRedeploy;
	}

	public long getTotalRedeployCount() {
		return totalRedeployCount;
	}

	public long getRedeployCountThisHeartbeatInterval() {
		return redeployCountThisHeartbeatInterval;
	}
	
	public int getRedeployCountLast30Days() {
		return redeployCountLast30Days;
	}
	
	public int getRedeployCountLast365Days() {
		return redeployCountLast365Days;
	}
	
	public long getLastRedeployTime() {
		// Until a reload happens in this session, the last saved redeploy time is used instead.
		return lastRedeployTime == 0 ? lastSavedRedeploy : lastRedeployTime;
	}

	public int getHistoryLengthInDays() {
		return historyLengthInDays;
	}
	
	private String getUpdateFile() {
		return "javarebel.stats";
	}
	
	private SimpleDateFormat getDailyUpdateFileFormat() {
		return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'");
	}
	
	
	/**
	 * Each numeric line is one saved redeploy, while non-numeric lines return -1 and change
	 * nothing. Lines are taken in time order: the first sets firstSavedRedeploy and each later one
	 * overwrites lastSavedRedeploy.
	 */
	private long parseStatsFile(String line) {
		long time = -1;
		try {
			time = Long.parseLong(line);
		} catch (NumberFormatException nfe) {
			if (log.isTraceEnabled())
				log.trace(nfe.getMessage(), nfe);
			return -1;
		}
		
		totalRedeployCount++;
		
		if (firstSavedRedeploy==0) {
			firstSavedRedeploy = time;
		}
		{
			lastSavedRedeploy = time;
		}
		
		if (isWithin30Days(startupTime, time)) {
			redeployCountLast30Days++;
		}

		if (isWithin365Days(startupTime, time)) {
		  redeployCountLast365Days++;
		}
		
		return time;
	}


	/**
	 * Lines are written as "startup:T:flag:maxHeap", so "startup:T:1:512" yields CURRENT at time T
	 * with max heap 512, while a "0" in either token marks LEGACY. Taking the max of the two
	 * numeric tokens picks T over the flag, and a parse failure still returns the type already
	 * chosen.
	 */
	private StatsType parseStartupLine(String[] split) {
		if (split.length < 3) {
			return StatsType.UNKNOWN; 
		}
		
		boolean legacyStartup = "0".equals(split[2]) || "0".equals(split[1]); // Legacy if either token is "0".
		
		StatsType type = legacyStartup ? StatsType.LEGACY : StatsType.CURRENT;
		try {
			long longTime = Math.max(Long.parseLong(split[1]), Long.parseLong(split[2]));
			dailyStats.registerStartup(longTime, type);
			// max heap size
			if (split.length > 3) {
				int maxHeapSize = Integer.parseInt(split[3]);
				dailyStats.registerStat(longTime, DailyStatType.MAX_HEAP_SIZE, maxHeapSize);
			}
		
		} catch (NumberFormatException nfe) {
			// Ignore
		}
		return type;
	}

	private void parseRunningLine(String[] split) {
		try {
			long longTime = Long.parseLong(split[1]);
			// There are two layouts. A server line "running:T:1" has three tokens, so name is null
			// and inContainer compares T with "1". A module line "running:T:web:1:1" gives name
			// "web", inContainer true and running time 1.
			boolean inContainer = "1".equals(split[(split.length-2)]);
			long runningTime = Long.parseLong(split[(split.length-1)]);
			String name = (split.length>3) ? split[2] : null;

			dailyStats.registerRunning(longTime, name, inContainer, runningTime);
		
		} catch (Exception nfe) {
			// ignore
		}
	}

	private void parseReloadLine(String[] split) {
		try {
			long longTime = Long.parseLong(split[1]);
			// Each class name after the timestamp is registered as its own one-element reload, so
			// "reload:T:a:b" makes two calls, whereas writeReloadLine registers the whole array at
			// once.
			for (int i=2; i<split.length; i++) {
				dailyStats.registerReload(longTime, new String[] {split[i]});
			}
		
		} catch (Exception nfe) {
			// ignore
		}
	}

	private void parsePropertyLine(String[] split) {
		try {
			long longTime = Long.parseLong(split[1]);
			String k = split[2];
			String v = split[3];
			dailyStats.registerProperty(longTime, k, v);
		
		} catch (Exception nfe) {
			// ignore
		}
	}

	private void parseStatLine(DailyStatType type, String[] split) {
		try {
			long longTime = Long.parseLong(split[1]);
			int value = Integer.parseInt(split[2]);
			dailyStats.registerStat(longTime, type, value);
		
		} catch (Exception nfe) {
			// ignore
		}
	}

	private boolean isStatisticsFile(String file) {
		if (file.startsWith("javarebel_") && file.endsWith(".stats")) {
			try {
				getDailyUpdateFileFormat().parse(file);
			} catch (ParseException pe) {
				return false;
			}
			return true;
		}
		return false;
	}

	private void readDailyStatistics(File baseDir) {
		String[] files = baseDir.list();
		for (String f : files) {
			if (isStatisticsFile(f)) {
				initStatistics(new File(baseDir, f));
			}
		}
	}
	
	/**
	 * Daily names embed yyyyMMdd, so the lexical sort puts the oldest first and the loop deletes
	 * all but the last seven. With nine files, indices 0 and 1 are deleted, and a delete that
	 * returns false is skipped without logging.
	 */
	private void cleanOlderStatistics(File baseDir) {
		// keeps only the 7 newest daily statistics files
		String[] files = baseDir.list();
		List fileList = new ArrayList();
		for (String f : files) {
			if (isStatisticsFile(f)) {
				fileList.add(f);
			}
		}
		Collections.sort(fileList);
		for(int i=0;i<fileList.size()-7;i++){
			try {
				if(new File(baseDir, (String)fileList.get(i)).delete()){
					log.info("Deleted old statistics file '{}'", fileList.get(i));
				}
			} catch (Exception e) {
				log.trace("Deleting '" + fileList.get(i) + "' failed", e);	
			}
		}
	}


	private void initStatistics(File file) {
	  
	  log.info("Read statistics from {}", file);
	  
	  BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			// Bare timestamp lines are tagged with the type of the latest startup line earlier in
			// the same file, or UNKNOWN before any.
			StatsType legacyStartupLine = StatsType.UNKNOWN;
			String line;
			// Reset at the start of every file, so the value left is the count of bare timestamp
			// lines after the last heartbeat marker of the last file read.
			redeployCountThisHeartbeatInterval = 0;
			
			while ((line = reader.readLine()) != null) {
				String[] split = line.split(":");
				if ("startup".equals(split[0])) {
					legacyStartupLine = parseStartupLine(split);
				
				} else if ("--- heartbeat ---".equals(split[0])) {
					redeployCountThisHeartbeatInterval = 0;
				
				} else if ("plugininfo".equals(split[0])) {
					parsePropertyLine(split);
				
				} else if ("running".equals(split[0])) {
					parseRunningLine(split);
				
				} else if ("reload".equals(split[0])) {
					parseReloadLine(split);

				} else if ("reloadable-classes".equals(split[0])) {
					parseStatLine(DailyStatType.RELOADABLE_CLASSES, split);

				} else if ("max-memory-used".equals(split[0])) {
					parseStatLine(DailyStatType.MAX_MEMORY_USED, split);
				
				} else if (split.length==1) {
					redeployCountThisHeartbeatInterval++;
					
					long time = parseStatsFile(line);
					if (time != -1) {
						dailyStats.registerReload(time, legacyStartupLine);
					}
				}
			}
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			vx.a(reader);
		}
		// Recomputed after every file from the overall first and last saved redeploys and
		// truncated to whole days, so a span of 2.9 days gives 2.
		historyLengthInDays = (int)((lastSavedRedeploy-firstSavedRedeploy)/(1000L*3600*24));
	}

  /**
   * Appends a bare timestamp to the long history, the form parseStatsFile counts on the next
   * startup, and mirrors it in the in-memory counters.
   */
  public void writeLastModified() {
    long time = writeLongHistory(null, new String[] {});
    dailyStats.registerReload(time, StatsType.LASTSEEN);
    lastRedeployTime = time;
    totalRedeployCount++;
    redeployCountThisHeartbeatInterval++;
    if (firstLocalReloadTimestamp==0) {
      firstLocalReloadTimestamp = time;
    }
  }

	public void updateAppInfo() {
		long timeNow = System.currentTimeMillis();

		// Wait 5 minutes after startup before the first save.
		if (lastAppSizeSavedTimestamp>0 || (startupTime+5*60*1000 < timeNow)) {
			// Uses the current heap size from totalMemory in MiB, not the used part; a daily line
			// is written only when registerStat returns true.
			int maxMemoryUsed = (int)(Runtime.getRuntime().totalMemory() / (1024*1024)); 
			if (dailyStats.registerStat(timeNow, DailyStatType.MAX_MEMORY_USED, maxMemoryUsed)) {
				writeDailyLine("max-memory-used", new String[] { Integer.toString(maxMemoryUsed) });
			}

			// The class count is written only when its last increment came before the previous
			// save, so a count that is still growing waits. The first save never writes it,
			// because lastAppSizeSavedTimestamp is still zero at that point.
			if (reloadableClassesTimestamp<lastAppSizeSavedTimestamp) {
				if (dailyStats.registerStat(timeNow, DailyStatType.RELOADABLE_CLASSES, reloadableClassesCount)) {
					writeDailyLine("reloadable-classes", new String[] { Integer.toString(reloadableClassesCount) });
				}
			}
			
			lastAppSizeSavedTimestamp = timeNow;
		}
	}

	public void writeHeartbeat() {
		// When the file is replayed, initStatistics treats this marker as a reset of the interval
		// count.
		writeLongHistory("--- heartbeat ---", new String[] {});
		redeployCountThisHeartbeatInterval = 0;
	}

	private void writeStartup(boolean standalone) {
		int maxMemory = (int)(Runtime.getRuntime().maxMemory() / (1024*1024));
		// standalone is the negation of serverPresent and is stored as flag "0", which
		// parseStartupLine reads back as LEGACY.
		writeDailyLine("startup", new String[] { standalone?"0":"1", Integer.toString(maxMemory) });
		dailyStats.registerStartup(startupTime, standalone ? StatsType.LEGACY : StatsType.CURRENT);
		dailyStats.registerStat(startupTime, DailyStatType.MAX_HEAP_SIZE, maxMemory);
	}

	private void writePropertyLine(String k, String v) {
		long time = writeDailyLine("plugininfo", new String[] {k,v});
		dailyStats.registerProperty(time, k, v);
	}
	
	private void writeServerRunningLine(long time) {
		long timestamp = writeDailyLine("running", new String[] {Long.toString(time)});
		dailyStats.registerRunning(timestamp, null, false, time);
	}
	
	private void writeRunningLine(String name, boolean jrPlugin, long time) {
		long timestamp = writeDailyLine("running", new String[] {name,(jrPlugin ? "1" : "0"),Long.toString(time)});
		dailyStats.registerRunning(timestamp, name, jrPlugin, time);
	}
	
	public void writeReloadLine(String[] info) {
		long time = writeDailyLine("reload", info);
		dailyStats.registerReload(time, info);
	}
	
	private long writeLongHistory(String type, String[] args) {
		return writeLine(getUpdateFile(), type, args);
	}

	private long writeDailyLine(String type, String[] args) {
		// The file name depends only on startupTime, so every daily line from one session lands in
		// the same file.
		return writeLine(getDailyUpdateFileFormat().format(tO.a(startupTime)), type, args);
	}
	
	/**
	 * Example: type "reload" with args {a,b} at time T appends "reload:T:a:b", while a null type
	 * writes only "T" plus any args.
	 */
	private long writeLine(String filename, String type, String[] args) {
		long timestamp = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		if (type!=null) {
			sb.append(type).append(":");
		}
		sb.append(timestamp);
		for (int i=0; i<args.length; i++) {
			sb.append(":").append(args[i]);
		}
		sb.append("\n");
		
		internalWriteLine(filename, sb.toString());
		return timestamp;
	}

	/**
	 * Opens the file in append mode for each line and closes it in finally. An IOException is only
	 * logged, and the caller still registers the returned timestamp in memory.
	 */
	private void internalWriteLine(String filename, String line) {
		File heartbeatFile = new File(baseDir, filename);
		
		FileWriter writer = null;
		try {
			writer = new FileWriter(heartbeatFile, true);
			writer.write(line);
		
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			vx.a(writer);
		}
	}
	
	// used for statistics
	private boolean isWithin30Days(long from, long atime) {
		return (from - atime) < (30L*24*60*60*1000);
	}
	
	// used for statistics
	private boolean isWithin365Days(long from, long atime) {
        return (from - atime) < (365L*24*60*60*1000);
    }
	
	private class PropertyStatsListener implements ItemAddedListener {

		public void onItemAdd(Object item) {
			if (item instanceof Property) {
				Property p = (Property)item;
				writePropertyLine(p.getKey(), p.getValue());

			} else {
			  log.warn("Property of type {} ignored", item.getClass());
			}
		}
	}
	
	private class ServerStartedStatsListener implements ItemAddedListener {

		public void onItemAdd(Object item) {
			if (item instanceof ServerStarted) {
				// Server start and stop become running lines with value 1 and 0, registered with
				// no name and inContainer false.
				writeServerRunningLine(1);
			
			} else if (item instanceof ServerStopped) {
				writeServerRunningLine(0);

			} else {
				log.warn("ProcessInfo of type {} ignored!", item.getClass());
			}
		}
	}

	private class ModuleDeployStatsListener implements ItemAddedListener {

		public void onItemAdd(Object item) {
			if (item instanceof ModuleDeployStarted) {
				// Module deploy start and stop become running lines for the module name with the
				// plugin flag set.
				writeRunningLine(((ModuleDeployStarted)item).getModuleName(), true, 1);
			
			} else if (item instanceof ModuleDeployStopped) {
				writeRunningLine(((ModuleDeployStopped)item).getModuleName(), true, 0);

			} else {
				log.warn("ModuleDeploy of type {} ignored!", item.getClass());
			}
		}
	}
	
	private class AppSizeStatsListener implements ItemAddedListener {

		public void onItemAdd(Object item) {
			if (item instanceof ReloadableClassesCount) {
				// Only counts items and stamps the time; updateAppInfo decides when the count is
				// written.
				reloadableClassesCount++;
				reloadableClassesTimestamp = System.currentTimeMillis();

			} else {
				log.warn("AppSize of type {} ignored!", item.getClass());
			}
		}
	}
	
}
