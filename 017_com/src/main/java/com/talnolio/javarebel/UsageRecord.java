/*
 * Holds one set of usage data in memory (plugin counts by name, library names and CBP names) and
 * moves it to and from a line-based file whose lines read TYPE:count:name. save rewrites the whole
 * file and keeps its writer open, so later addCbp calls can append new names straight away. load
 * merges a file into the current data. Every method that changes state synchronizes on the
 * instance, the same monitor IntegrationUsages locks while reading the usages file.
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

class UsageRecord {
    /**
     * Null until the first save; each save closes and replaces it, and it stays open afterwards.
     */
    private volatile BufferedWriter writer = null;
    /**
     * Creation time unless a loaded START_TIME line replaces it.
     */
    private volatile long startTime = System.currentTimeMillis();
    private final Map<String, Integer> pluginCounts = new HashMap<>();
    private final Set<String> libraries = new HashSet<>();
    private final Set<String> cbpNames = new HashSet<>();

    private UsageRecord() {
    }

    /**
     * Adds to an existing count, so 2 stored plus 1 gives 3.
     */
    synchronized void addPluginCount(String name, Integer count) {
        Integer exCount = this.pluginCounts.get(name);
        if (exCount != null) {
            count = Integer.valueOf(exCount + count);
        }
        this.pluginCounts.put(name, count);
    }

    /**
     * Each name is kept once; a new name is also written and flushed at once when a writer is
     * open. Exceptions are swallowed.
     */
    synchronized void addCbp(String name) {
        if (!RebelEnvironment.isUsageReporting()) {
            return;
        }
        try {
            if (!this.cbpNames.contains(name)) {
                this.cbpNames.add(name);
                if (this.writer != null) {
                    PerfTimer sw = PerfTimer.createStopWatch("usage#addCBPWrite");
                    try {
                        this.writeLine("CBP", name, "-1");
                        this.writer.flush();
                    }
                    finally {
                        if (sw != null) {
                            sw.stop();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    synchronized void addLibrary(String library) {
        this.libraries.add(library);
    }

    /**
     * Splits into at most three parts so a name containing ':' stays whole; a short line or a bad
     * number is skipped by the per-line catch. CBP names are added directly, without addCbp's
     * reporting check or write.
     */
    synchronized void load(File usageFile) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(usageFile));
            String line = reader.readLine();
            while (line != null) {
                try {
                    String[] parts = line.split(":", 3);
                    if ("START_TIME".equals(parts[0])) {
                        this.startTime = Long.parseLong(parts[1]);
                    } else if ("PLUGIN".equals(parts[0])) {
                        this.addPluginCount(parts[2], Integer.valueOf(parts[1]));
                    } else if ("LIB".equals(parts[0])) {
                        this.addLibrary(parts[2]);
                    } else if ("CBP".equals(parts[0])) {
                        this.cbpNames.add(parts[2]);
                    }
                }
                catch (Exception exception) {}
                line = reader.readLine();
            }
        }
        finally {
            StreamUtil.closeQuietly(reader);
        }
    }

    /**
     * Does nothing without a writable directory. START_TIME goes first because
     * readAndRemoveOldUsages inspects only the first line.
     */
    synchronized void save(String fileName) throws IOException {
        File usagesDir = RebelEnvironment.getWritableDir();
        if (usagesDir == null) {
            return;
        }
        StreamUtil.closeQuietly(this.writer);
        File file = new File(usagesDir, fileName);
        if (file.exists()) {
            file.delete();
        }
        this.writer = new BufferedWriter(new FileWriter(file));
        this.writeLine("START_TIME", Long.toString(this.startTime), null);
        for (Map.Entry entry : this.pluginCounts.entrySet()) {
            this.writeLine("PLUGIN", (String)entry.getKey(), ((Integer)entry.getValue()).toString());
        }
        for (String element : this.libraries) {
            this.writeLine("LIB", element, "-1");
        }
        for (String element : this.cbpNames) {
            this.writeLine("CBP", element, "-1");
        }
        this.writer.flush();
    }

    /**
     * Count precedes name: writeLine("PLUGIN", "x", "3") writes PLUGIN:3:x, and START_TIME, passed
     * with a null name, becomes START_TIME:<millis>.
     */
    private void writeLine(String type, String name, String count) throws IOException {
        this.writer.write(type);
        if (count != null) {
            this.writer.write(":");
            this.writer.write(count);
        }
        if (name != null) {
            this.writer.write(":");
            this.writer.write(name);
        }
        this.writer.newLine();
    }

    static BufferedWriter getWriter(UsageRecord usageRecord) {
        return usageRecord.writer;
    }

    /**
     * The marker argument is ignored.
     */
    UsageRecord(ConstructorMarker2 marker) {
        this();
    }
}
