/*
 * Detects whether one Resource has changed. It compares the resource's last-modified value with a
 * stored one and, when FeatureSettings enables class hash checking, also compares an Adler32
 * checksum of its bytes. The constructor records both starting values, and isModified updates them
 * as it finds changes. Under a security manager, reads go through SecurityController.
 */
package com.talnolio.javarebel;

import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Resource tracker, caches the last modified date of a resource.
 */
final class ResourceTracker {
  /** The change detector's logger, named as in ClassChangeDetector. */
  private static final Logger LOG = LoggerFactory.getLogger("ClassChangeDetector");

  final Resource resource;
  /**
   * Volatile, so a value updated by isModified on one thread is seen by others.
   */
  private volatile long lastModified;
  private volatile long checksum;

  ResourceTracker(Resource resource) {
    this.resource = resource;
    this.lastModified = readLastModified();
    // If hash checking is off here, checksum stays 0, so a later check with hashing on almost
    // always reports a change.
    if (FeatureSettings.isCheckClassHash()) {
      checksum = computeChecksum();
    }
  }

  Resource getResource() {
    return resource;
  }

  long readLastModified() {
    final Resource r = getResource();

    SecurityManager sm = System.getSecurityManager();
    if (sm == null) {
      return r.lastModified();
    } else {
      return SecurityController.<Long>doWithoutSecurityManager(new LastModifiedAction(this, r));
    }
  }

  boolean isModified() {
    PerfTimer timer = PerfTimer.createStopWatch("isModified");
    try {
      long lastModified = readLastModified();

      // Empty or non-existing URL
      if (lastModified == 0) {
        // A zero value is reported as unchanged and leaves the stored timestamp as it is.
        return false;
      }

      // Same modification date
      if (lastModified == this.lastModified) {
        return false;
      }

      // Update flag
      this.lastModified = lastModified;
      // The new timestamp is stored before the checksum check. For example, if the timestamp goes
      // from 100 to 200 with identical bytes, this call and later calls at 200 all return false.
      if (FeatureSettings.isCheckClassHash()) {
        long checksum = computeChecksum();
        if (this.checksum != checksum) {
          this.checksum = checksum;
          return true;
        } else {
          if (LOG.isInfoEnabled()) LOG.info("Skipped reloading class '" + resource + "' hash not changed.");
          return false;
        }
      }

      return true;
    } finally {
      if (timer != null)
        timer.stop();
    }
  }

  byte[] readBytes() {
    final Resource r = getResource();
    if (System.getSecurityManager() == null) {
      return r.getBytes();
    } else {
      return SecurityController.<byte[]>doWithoutSecurityManager(new ReadBytesAction(this, r));
    }
  }

  private long computeChecksum() {
    byte[] codeBytes = readBytes();
    Checksum classChecksum = new Adler32();
    classChecksum.update(codeBytes, 0, codeBytes.length);
    return classChecksum.getValue();
  }
}
