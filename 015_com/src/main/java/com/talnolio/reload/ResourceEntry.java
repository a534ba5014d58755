/*
 * Tracks one registered resource and its last stamp, and answers whether it has changed since. The
 * constructor unwraps a wrapped resource and captures the first stamp; isModified takes a fresh
 * stamp, compares it with the stored one and stores it only when asked to. Reads of timestamps and
 * bytes bypass an installed security manager.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ResourceWrapper;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

// NOTE: make sure that instances of this class are thread-safe
final class ResourceEntry {
  final Resource resource;
  private Stamp stamp;

  ResourceEntry(Resource res) {
    // unwrap Resource if it's wrapped
    if (res instanceof ResourceWrapper) {
      this.resource = ((ResourceWrapper)res).unwrap();
    }
    else {
      this.resource = res;
    }
    stamp = Stamp.capture(res);
    if (RebelFlags.getLogClassHash() != null) {
      ClassChangeDetector.logHashChange(null, stamp, this);
    }
  }

  Resource getResource() {
    return resource;
  }

  long getLastModified() {
    final Resource res = getResource();
    if (System.getSecurityManager() == null) return res.lastModified();
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Long>) res::lastModified);
  }

  boolean isModified(boolean updateStamp) {
    final StopWatch w = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#isModified");
    try {
      // A missing file reports no change and keeps its old stamp, so a file that reappears is
      // compared against its last known state.
      if (getLastModified() == 0L) return false; // resource must be missing

      final Stamp oldStamp = stamp;
      final Stamp newStamp = Stamp.recapture(resource, oldStamp);
      final Comparison comparison = newStamp.compare(oldStamp);

      // With false the stored stamp is kept, so a later call with true still reports the same
      // change.
      if (updateStamp) {
        stamp = newStamp;
      }

      // Equal timestamps, or an unchanged simple or normalized hash after a timestamp change,
      // count as not modified.
      if (comparison == Comparison.SAME) {
        return false;
      }
      if (comparison == Comparison.SAME_SIMPLE_HASH) {
        ClassChangeDetector.LOG.info("Skipped reloading class '{}' hash not changed", resource);
        return false;
      }
      if (comparison == Comparison.SAME_NORMALIZED_HASH) {
        ClassChangeDetector.LOG.info("Skipped reloading class '{}' normalized hash not changed", resource);
        return false;
      }
      if (RebelFlags.getLogClassHash() != null) {
        ClassChangeDetector.logHashChange(oldStamp, newStamp, this);
      }
      return true;
    } finally {
      w.stop();
    }
  }

  byte[] readBytes() {
    final Resource res = getResource();
    if (System.getSecurityManager() == null) return res.getBytes();
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<byte[]>) res::getBytes);
  }
}
