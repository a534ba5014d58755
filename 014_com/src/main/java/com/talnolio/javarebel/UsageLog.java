/*
 * Keeps usage counts for plugins, plus sets of library names and CBP entries, stored in a
 * colon-separated file. load merges an earlier file. save rewrites the file and leaves writer
 * open. recordCbp then appends each new CBP line at once. Every state-changing method synchronizes
 * on the instance.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

class UsageLog {
	volatile BufferedWriter writer = null;
	private volatile long startTime = System.currentTimeMillis();
	
	/** Store plugin names and how many times they have been used. */
	private final Map<String, Integer> pluginCounts = new HashMap<String, Integer>();
	
	/** Set of library names that have been used at least once. */
	private final Set<String> libraries = new HashSet<String>();

	/** Set of CBP entries that have been recorded at least once. */
	private final Set<String> cbpEntries = new HashSet<String>();

    /**
     * Adds to any existing count: adding 2 to a plugin at 3 stores 5, and an unknown plugin starts
     * at countToAdd.
     */
    synchronized void addPluginCount(String pluginName, Integer countToAdd) {
        Integer oldCount = pluginCounts.get(pluginName);
        Integer newCount = countToAdd;
        if (oldCount != null) {
            newCount = oldCount + countToAdd;
        }
        pluginCounts.put(pluginName, newCount);
    }

    synchronized void recordCbp(String cbp) {
		// With usage reporting off, nothing is recorded, not even in memory.
		if (!RebelConfig.isUsageReporting()) {
			return;
		}	
		try {
			if (!cbpEntries.contains(cbp)) {
				cbpEntries.add(cbp);
				// Without an open writer, the entry stays in the set and is written by the next
				// save.
				if (writer != null) {
					PerfTimer ptusageAddCBPWrite = PerfTimer.createStopWatch("usage#addCBPWrite");
					try {
						writeEntry("CBP", cbp, "-1");
						writer.flush();
					} finally {
						if (ptusageAddCBPWrite != null) ptusageAddCBPWrite.stop();
					}
				}
			}
		}
		catch (Exception e) {
			// failures are ignored silently
		}
    }
	
	synchronized void addLibrary(String lib) {
		libraries.add(lib);
	}
	
    synchronized void load(File usage) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(usage));
            String line = br.readLine();
            while (line != null) {                
                // A malformed line, such as one with a missing part or a non-numeric count, throws
                // here and is skipped.
                try {
                    // Lines look like PLUGIN:4:spring, giving split[1] as the count and split[2]
                    // as the name. With a limit of three parts, any colons in the name stay in the
                    // last part.
                    String[] split = StringUtils.split(line, ":", 3);
                    if ("START_TIME".equals(split[0])) {
                        startTime = Long.parseLong(split[1]);
                    } else if ("PLUGIN".equals(split[0])) {
                        addPluginCount(split[2], Integer.valueOf(split[1]));
                    } else if ("LIB".equals(split[0])) {
                        addLibrary(split[2]);
                    } else if ("CBP".equals(split[0])) {
                        // Added to the set directly rather than through recordCbp, so loading
                        // writes nothing back.
                        cbpEntries.add(split[2]);
                    }
                } catch (Exception e) {
                }
                
                line = br.readLine();
            }
        } finally {
            StreamUtil.closeQuietly(br);
        }
    }
    
	synchronized void save(String pluginsEnabled) throws IOException {
        File canonicalPath = RebelConfig.getWritableDir();
        if (canonicalPath == null) {
            return;
        }
        // The earlier writer is closed first; then the file is deleted and rewritten from all
        // in-memory entries.
        StreamUtil.closeQuietly(writer);
		File f = new File(canonicalPath, pluginsEnabled);
		if (f.exists()) {
		    f.delete();
		}
		// writer stays open afterwards so that recordCbp can append to the same file.
		writer = new BufferedWriter(new FileWriter(f));
		writeEntry("START_TIME", Long.toString(startTime),  null);
		Set<Map.Entry<String, Integer>> plugins = pluginCounts.entrySet();
		for (Map.Entry<String, Integer> entry : plugins) {
			writeEntry("PLUGIN", entry.getKey(), entry.getValue().toString());
		}
		for (String l : libraries) {
			writeEntry("LIB", l, "-1");
		}
		for (String cbp : cbpEntries) {
			writeEntry("CBP", cbp, "-1");
		}
		writer.flush();
	}

	/**
	 * Writes the type, then :count if present, then :name if present. START_TIME passes a null
	 * count, which gives START_TIME:<time>.
	 */
	private void writeEntry(String type, String name, String count) throws IOException {
		writer.write(type);
		if (count != null) {
			writer.write(":");
			writer.write(count);
		}
		if (name != null) {
			writer.write(":");
			writer.write(name);
		}
		writer.newLine();
	}

}
