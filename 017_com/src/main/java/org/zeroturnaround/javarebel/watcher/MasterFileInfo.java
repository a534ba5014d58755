/*
 * Records a snapshot of one file's modification time and content hash so successive scans can tell
 * whether it changed. create reads the timestamp and hashes the file's bytes when there is no
 * previous snapshot or the timestamp differs from it; otherwise it reuses the earlier hash. Only
 * .class, .xml and .properties files are read, and any other file gets the -1 marker, which sets
 * ignoreHash.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class MasterFileInfo {

  private static final int NO_HASH_CALCULATED = -1;

  private static final Logger log = LoggerFactory.getLogger("MasterDirWatcher");

  final File file;

  final long lastModified;

  final int hash;

  final boolean ignoreHash; // true when the file was not considered

  private MasterFileInfo(File file, long lastModified, int hash) {
    this.file = file;
    this.lastModified = lastModified;
    this.hash = hash;
    this.ignoreHash = hash == NO_HASH_CALCULATED;
  }

  static MasterFileInfo create(File file, MasterFileInfo prev) {
    long lastModified = lastModified(file);
    if (prev == null) {
      return new MasterFileInfo(file, lastModified, hash(getBytes(file)));
    }

    // An unchanged timestamp skips the read: if prev holds 1000 and the file still reports 1000,
    // prev.hash is kept without opening the file.
    int hash = (lastModified == prev.lastModified) ? prev.hash : hash(getBytes(file));

    return new MasterFileInfo(file, lastModified, hash);
  }

  private static int hash(byte[] bytes) {
    if (bytes == null) {
      return NO_HASH_CALCULATED;
    }
    StopWatch s = log.createStopWatch("MasterDirWatcher#hash");
    try {
      return MiscUtil.hash32(bytes);
    } finally {
      if (s != null) s.stop();
    }
  }

  private static byte[] getBytes(File file) {
    if (file.getPath().endsWith(".class") || file.getPath().endsWith(".xml") || file.getPath().endsWith(".properties")) {
      StopWatch s = log.createStopWatch("MasterDirWatcher#getBytes");
      try {
        return IoUtil.getBytesAndClose(new FileInputStream(file));
      } catch (FileNotFoundException e) {
        // A file that cannot be opened is logged and yields null, so its hash becomes the -1
        // marker.
        log.warn("Failed to get bytes for '{}'", file, e);
      } finally {
        if (s != null) s.stop();
      }
    }
    return null;
  }

  private static long lastModified(File file) {
    return file.lastModified();
  }
}
