/*
 * Wraps a Resource and detects modification by comparing its last-modified time with a stored
 * value. When a content hash was taken, a change is confirmed with an Adler32 checksum of the
 * bytes. A hash of 0 means no hash is tracked; this happens for directories, resources reporting
 * time 0, null bytes, or computeHash false.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.security.PrivilegedAction;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.FileResource;

public class MonitoredResource {
  
  public final Resource res;
  private long lastModified;
  
  private long hash = 0;

  public MonitoredResource(Resource res) {
    this(res, true);
  }
  
  public MonitoredResource(Resource res, boolean computeHash) {
    this.res = res;
    lastModified = res.lastModified();
    if(computeHash) hash = getHash();
  }

  public synchronized boolean modified() {
    // Runs through SecurityController.doWithoutSecurityManager. The method is synchronized so that
    // concurrent callers do not both update lastModified and hash.
    return ((Boolean) SecurityController.doWithoutSecurityManager(new PrivilegedAction() {
      public Boolean run() {
        return isModified();
      }
    })).booleanValue();
  }
  
  private boolean isModified() {
    if (res.lastModified() > lastModified) {
      lastModified = res.lastModified();
      // Example: the time rises but the checksum is equal, so only the newer time is stored and
      // false is returned.
      if(hash != 0) {
        long h = getHash();
        if(hash != h) {
          hash = h;
          return true; 
        }
        return false;
      }
      return true;
    }
    return false;
  }
  
  private long getHash() {
    if (res.lastModified() == 0 || (res instanceof FileResource && ((FileResource)res).getFile().isDirectory())) {
     return 0;
    }
    Checksum cs = new Adler32();
    byte[] bs = res.getBytes();
    if (bs == null) return 0; 
    cs.update(bs, 0, bs.length);
    return cs.getValue();
  }

  public String toString() {
    return res.toString();
  }
}
