/*
 * Lets scanning code on the current thread register directories with the active helper's file
 * monitor, which isDirty() then reports on. Also keeps process-wide caches of jar scan results and
 * seen file URLs. enter() and exit() must bracket a scan, because addDir does nothing when no
 * helper is current.
 */
package org.zeroturnaround.javarebel.struts;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;

public class ScanHelper {

  private static final ThreadLocal<ScanHelper> current = new ThreadLocal<ScanHelper>();
  private final FileMonitorAdapter fma = new FileMonitorAdapter();

  /**
   * Keyed by URL.toString(), so URLs match by their text; nothing in this class removes entries.
   */
  private static final Map<String, List<String>> jarScanCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
  private static final Set<String> knownFiles = Collections.synchronizedSet(new HashSet<String>());

  public void enter() {
    current.set(this);
  }

  public void exit() {
    current.set(null);
  }

  public boolean isDirty() {
    return fma.isDirty();
  }

  public static void addDir(File file) {
    ScanHelper helper = current.get();
    if (helper == null) return;
    // Plain files are ignored; only directories are watched, recursively.
    if (file.isDirectory()) {
      helper.fma.addRecursiveDir(file);
    }
  }

  public static void recordJarScan(URL key, List<String> names) {
    jarScanCache.put(key.toString(), names);
  }

  public static List<String> getCachedJarScan(URL key) {
    return jarScanCache.get(key.toString());
  }

  public static void recordFileScan(URL file) {
    knownFiles.add(file.toString());
  }

  public static boolean isKnownFileUrl(URL file) {
    return knownFiles.contains(file.toString());
  }

}
