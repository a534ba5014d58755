/*
 * Wraps a Resource and reports it modified only when its last-modified time has advanced and,
 * where a content hash is available, the hash has changed too. The constructor stores the first
 * timestamp and hash. modified is synchronized and runs the check through SecurityController
 * without the security manager, so concurrent callers cannot interleave updates to the two fields.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * Resource monitored for modifications.
 * A change of the last modified time counts only if the content hash changed too.
 */
public class MonitoredResource {

  private static final Logger log = LoggerFactory.getLogger("MonitoredResource");

  public final Resource res;

  private long lastModified;

  /**
   * Zero means no hash: a zero timestamp, a directory or null bytes, and a real hash of zero looks
   * the same.
   */
  private int hash = 0;

  public MonitoredResource(Resource res) {
    this.res = res;
    this.lastModified = res.lastModified();
    // getHash reads the lastModified field, so that field must be set first, as on the line above.
    this.hash = getHash();
  }

  public synchronized boolean modified() {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return isModified();
      }
    });
  }
  
  final boolean isModified() {
    final long lm = res.lastModified();
    // A timestamp that stays the same or goes back returns false and is not stored.
    if (lm <= lastModified) {
      return false;
    }
    // The new timestamp is kept even when the hash turns out equal, so a touch without a content
    // change is absorbed and the next call returns false.
    lastModified = lm;

    // The hash is not recomputed on this path, so a resource that started without a hash reports
    // every timestamp advance as a change.
    if (this.hash == 0) {
      return true;
    }

    final int hash = getHash();
    if (this.hash == hash) {
      return false;
    }

    this.hash = hash;
    return true;
  }

  private int getHash() {
    if (lastModified == 0L || (res instanceof FileResource && ((FileResource)res).getFile().isDirectory())) {
      return 0;
    }

    final StopWatch w = log.createStopWatch("MonitoredResource#hash");
    try {
      byte[] bytes = res.getBytes();
      if(bytes == null) {
        return 0;
      }
      return MiscUtil.hash32(bytes);
    } finally {
      w.stop();
    }
  }

  @Override
  public String toString() {
    return res.toString();
  }
}
