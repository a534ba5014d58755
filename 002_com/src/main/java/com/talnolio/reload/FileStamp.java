/*
 * Records a resource's modification time and, when class hash checking is on, a hash of its bytes
 * and optionally a normalized class hash. ResourceEntry uses these stamps to tell a real content
 * change from a touched file. capture builds the first stamp. recapture builds later ones from the
 * previous stamp and reads the bytes only when the timestamp moved. compare reports the first
 * level at which two stamps match.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ResourceRemovedException;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class FileStamp {
  /**
   * Marks a stamp whose bytes could not be read, either because they were null or because
   * recapture found the resource removed.
   */
  private static final int NO_HASH = -1;
  long lastModified;
  int simpleHash;
  int normalizedHash;

  private FileStamp() {
  }

  static FileStamp capture(Resource resource) {
    FileStamp stamp = new FileStamp();
    stamp.lastModified = resource.lastModified();
    if (ClassChangeDetector.isSimpleHashEnabled()) {
      StopWatch sw = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#readBytesAndHash");
      try {
        byte[] bytes = resource.getBytes();
        if (bytes != null) {
          stamp.simpleHash = MiscUtil.hash32(bytes);
          if (ClassChangeDetector.isNormalizedHashEnabled()) {
            stamp.normalizedHash = ClassChangeDetector.computeNormalizedHash(bytes);
          }
        } else {
          stamp.simpleHash = NO_HASH;
        }
      } finally {
        sw.stop();
      }
    }
    return stamp;
  }

  static FileStamp recapture(Resource resource, long lastModified, FileStamp previous) {
    FileStamp cur = new FileStamp();
    cur.lastModified = lastModified;
    cur.simpleHash = previous.simpleHash;
    cur.normalizedHash = previous.normalizedHash;
    // Bytes are read only when the timestamp differs. Otherwise both hashes are carried over, and
    // compare never looks at them, since equal timestamps return SAME.
    if (ClassChangeDetector.isSimpleHashEnabled() && cur.lastModified != previous.lastModified) {
      StopWatch sw = ClassChangeDetector.LOG.createStopWatch("ClassChangeDetector#readBytesAndHash");
      try {
        byte[] bytes = resource.getBytes();
        if (bytes != null) {
          cur.simpleHash = MiscUtil.hash32(bytes);
          // The normalized hash is recomputed only when the simple hash changed. If the simple
          // hash matches, compare stops at SAME_SIMPLE_HASH before reaching the normalized hash.
          if (ClassChangeDetector.isNormalizedHashEnabled() && cur.simpleHash != previous.simpleHash) {
            cur.normalizedHash = ClassChangeDetector.computeNormalizedHash(bytes);
          }
        } else {
          cur.simpleHash = NO_HASH;
        }
      } catch (ResourceRemovedException e) {
        cur.simpleHash = NO_HASH;
      } finally {
        sw.stop();
      }
    }
    return cur;
  }

  /**
   * Checks the timestamp, then the simple hash, then the normalized hash, each only if enabled. A
   * file rewritten with identical bytes has a new timestamp but the same simple hash, giving
   * SAME_SIMPLE_HASH. Two unreadable reads both hold NO_HASH and compare the same way.
   */
  Comparison compare(FileStamp previous) {
    if (lastModified == previous.lastModified) {
      return Comparison.SAME;
    }
    if (ClassChangeDetector.isSimpleHashEnabled()) {
      if (simpleHash == previous.simpleHash) {
        return Comparison.SAME_SIMPLE_HASH;
      }
      if (ClassChangeDetector.isNormalizedHashEnabled() && normalizedHash == previous.normalizedHash) {
        return Comparison.SAME_NORMALIZED_HASH;
      }
    }
    return Comparison.DIFFERENT;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Stamp{lastModified=");
    sb.append(lastModified);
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
