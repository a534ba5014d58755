/*
 * A snapshot of a resource used for change detection: its last-modified time and, when simple
 * hashing is on, a 32-bit hash of its bytes plus, optionally, a normalized class hash. capture
 * builds the first snapshot; recapture builds the next from the previous one and rereads bytes
 * only when the timestamp moved. compare turns two snapshots into a Comparison, which
 * ResourceEntry uses to decide whether a resource really changed, so a touched file with identical
 * bytes is not reloaded.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ResourceRemovedException;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class Stamp {

  /**
   * Marks bytes that could not be read, either null or a removed resource.
   */
  private static final int NO_HASH = -1;

  long lastModified;
  int simpleHash;
  int normalizedHash;

  private Stamp() {
  }

  static Stamp capture(final Resource resource) {
    final Stamp stamp = new Stamp();
    stamp.lastModified = resource.lastModified();
    if (ClassChangeDetector.isSimpleHashEnabled()) {
      final StopWatch w = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#readBytesAndHash");
      try {
        byte[] streamBytes = resource.getBytes();
        if (streamBytes != null) {
          stamp.simpleHash = MiscUtil.hash32(streamBytes);
          if (ClassChangeDetector.isNormalizedHashEnabled()) {
            stamp.normalizedHash = ClassChangeDetector.computeNormalizedHash(streamBytes);
          }
        } else {
          stamp.simpleHash = NO_HASH;
        }
      } finally {
        w.stop();
      }
    }
    return stamp;
  }

  static Stamp recapture(Resource resource, Stamp oldStamp) {
    final Stamp stamp = new Stamp();
    stamp.lastModified = resource.lastModified();
    // initialize with the old one
    stamp.simpleHash = oldStamp.simpleHash;
    stamp.normalizedHash = oldStamp.normalizedHash;
    // When the timestamp is unchanged the old hashes are carried over; compare then returns SAME
    // without looking at them.
    if (ClassChangeDetector.isSimpleHashEnabled() && stamp.lastModified != oldStamp.lastModified) {
      final StopWatch w = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#readBytesAndHash");
      try {
        byte[] streamBytes = resource.getBytes();
        if (streamBytes != null) {
          stamp.simpleHash = MiscUtil.hash32(streamBytes);
          // The normalized hash is kept from the old stamp when the simple hash is equal; compare
          // returns SAME_SIMPLE_HASH first, so that carried value is never consulted.
          if (ClassChangeDetector.isNormalizedHashEnabled() && stamp.simpleHash != oldStamp.simpleHash) { // optimization
            stamp.normalizedHash = ClassChangeDetector.computeNormalizedHash(streamBytes);
          }
        } else {
          stamp.simpleHash = NO_HASH;
        }
      } catch (ResourceRemovedException ex) {
        // A removed resource gets NO_HASH, which differs from any hash taken from real bytes.
        stamp.simpleHash = NO_HASH;
      } finally {
        w.stop();
      }
    }
    return stamp;
  }

  Comparison compare(Stamp other) {
    // Equal timestamps count as unchanged even if the bytes differ.
    if (lastModified == other.lastModified) {
      return Comparison.SAME;
    }
    if (ClassChangeDetector.isSimpleHashEnabled()) {
      if (simpleHash == other.simpleHash) {
        return Comparison.SAME_SIMPLE_HASH;
      }
      // Reached only when the timestamp and simple hash both differ: a matching normalized hash
      // means the class still counts as unchanged.
      if (ClassChangeDetector.isNormalizedHashEnabled() && normalizedHash == other.normalizedHash) {
        return Comparison.SAME_NORMALIZED_HASH;
      }
    }
    return Comparison.DIFFERENT;
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Stamp{");
    sb.append("lastModified=").append(lastModified);
    if (ClassChangeDetector.isSimpleHashEnabled()) {
      sb.append(", simpleHash=").append(simpleHash);
      if (ClassChangeDetector.isNormalizedHashEnabled()) {
        sb.append(", normalizedHash=").append(normalizedHash);
      }
    }
    sb.append('}');
    return sb.toString();
  }
}
