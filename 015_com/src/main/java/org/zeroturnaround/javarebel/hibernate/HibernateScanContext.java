/*
 * Records the directories and rebel sources scanned during configuration with
 * MonitoredResourceManager, then builds one watcher over everything recorded. Call addScanned for
 * each scanned location before complete, which reads the recorded state back.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class HibernateScanContext {
   public static Watcher complete() {
      return WatcherUtil.makeWatcher(MonitoredResourceManager.getScannedDir(), MonitoredResourceManager.getScannedRebelSource());
   }

   public static void addScanned(File dir) {
      MonitoredResourceManager.registerScannedDir(dir);
   }

   public static void addScanned(URL file) {
      // Converts the URL to a File through ResourceUtil and registers it as a scanned directory.
      addScanned(ResourceUtil.getFileFromURL(file));
   }

   /**
    * Registers the source and also returns a watcher limited to the paths that source accepts.
    */
   public static DirWatcher addScanned(RebelSource rs) {
      MonitoredResourceManager.registerScannedRebelSource(rs);
      return DirWatcher.make(rs.getDir(), new RebelSourcePathFilter(rs));
   }
}
