/*
 * Holds one registered resource, its last FileStamp and the flags that decide how
 * ClassChangeDetector checks it. isModified recaptures the stamp and reports a change only when
 * FileStamp.compare finds no match at any level, and the caller chooses whether the stored stamp
 * moves forward. lastModified and readBytes bypass an installed security manager through
 * SecurityController.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CachedResource;
import com.talnolio.javarebel.RebelFlags;

import java.io.File;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

final class ResourceEntry {
  /**
   * A CachedResource is stored as its delegate, so all later checks go to the delegate.
   */
  final Resource resource;
  /**
   * Set only for entries watched through a file listener. ClassChangeDetector also passes it on
   * with the reloaded class.
   */
  File rootDir;
  private FileStamp stamp;
  /**
   * addEntry sets exactly one of these three flags on each entry.
   */
  boolean usePolling = false;
  boolean useFileListener = false;
  boolean pollWhenNeeded = false;

  ResourceEntry(Resource resource) {
    if (resource instanceof CachedResource) {
      this.resource = ((CachedResource)resource).getDelegate();
    } else {
      this.resource = resource;
    }
    stamp = FileStamp.capture(resource);
    if (RebelFlags.getLogClassHash() != null) {
      ClassChangeDetector.logHashChange(null, stamp, this);
    }
  }

  Resource getResource() {
    return resource;
  }

  long lastModified() {
    final Resource resource = getResource();
    return System.getSecurityManager() == null ? resource.lastModified() :
        SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Long>() {
      public Long run() {
        return resource.lastModified();
      }
    });
  }

  boolean isModified(boolean updateStamp) {
    StopWatch sw = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#isModified");
    try {
      long lastModified = lastModified();
      // A zero timestamp counts as no change and leaves the stored stamp untouched.
      // getChangedNames treats such files as unsettled.
      if (lastModified == 0) {
        return false;
      }
      FileStamp previous = stamp;
      FileStamp current = FileStamp.recapture(resource, lastModified, previous);
      Comparison c = current.compare(previous);
      // With updateStamp false the next call compares against the same baseline, so the change is
      // still seen later.
      if (updateStamp) {
        stamp = current;
      }
      if (c == Comparison.SAME) {
        return false;
      }
      if (c == Comparison.SAME_SIMPLE_HASH) {
        ClassChangeDetector.LOG.info("Skipped reloading class '{}' hash not changed", resource);
        return false;
      }
      if (c == Comparison.SAME_NORMALIZED_HASH) {
        ClassChangeDetector.LOG.info("Skipped reloading class '{}' normalized hash not changed", resource);
        return false;
      }
      if (RebelFlags.getLogClassHash() != null) {
        ClassChangeDetector.logHashChange(previous, current, this);
      }
      return true;
    } finally {
      sw.stop();
    }
  }

  byte[] readBytes() {
    final Resource resource = getResource();
    return System.getSecurityManager() == null ? resource.getBytes() :
        SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<byte[]>() {
      public byte[] run() {
        return resource.getBytes();
      }
    });
  }
}
