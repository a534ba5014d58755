/*
 * Wraps a Resource and reports, once per change, whether it was modified since last asked. It
 * compares the last-modified time and, when a hash was taken at construction, also an Adler32
 * checksum of the bytes, so a newer timestamp with unchanged content does not count.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {

  private final Resource res;
  private long lastModified;

  private long hash = 0;

  public MonitoredResource(Resource res) {
    this(res, false);
  }

  public MonitoredResource(Resource res, boolean calculateHash) {
    this.res = res;
    this.lastModified = res.lastModified();
    if (calculateHash) {
      this.hash = getHash();
    }
  }

  public synchronized boolean modified() {
    if (res.lastModified() > lastModified) {
      // The new time is stored before the hash comparison, so a touch without a content change is
      // consumed and not checked again.
      lastModified = res.lastModified();

      // The hash stays 0 unless it was requested at construction; in that case the newer timestamp
      // alone decides.
      if (hash != 0L) {
        long hashWas = hash;
        long hashNow = getHash();
        if (hashWas != hashNow) {
          hash = hashNow;
          return true;
        } else {
          return false;
        }
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private long getHash() {
    Checksum checksum = new Adler32();
    byte[] data = res.getBytes();
    checksum.update(data, 0, data.length);
    return checksum.getValue();
  }

  public String toString() {
    return res.toString();
  }
}
