/*
 * Keeps metadata for one jar file and reads its entry bytes. Entry timestamps and the manifest's
 * JavaRebel-Reloadable flag are gathered lazily by rescanning the jar whenever its file timestamp
 * is newer than the one seen at the last scan, and both metadata getters run that check before
 * answering. Entry bytes are never cached: each request streams through the jar from the start.
 * The public methods that touch shared state are synchronized on the instance.
 */
package org.zeroturnaround.javarebel.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class JarCache {

  private static final int BUFFER_SIZE = 8194;

  private File file;
  private long previousFileLastModified = Long.MIN_VALUE;
  private Map entryLastModifiedCache = new HashMap();
  private boolean manifestReloadable = false;

  public JarCache(File file) {
    this.file = file;
    this.previousFileLastModified = 0;
  }

  private void resetCacheIfNecessary(){
    // Skips the rescan unless the jar changed since the last one. Since the constructor starts the
    // value at 0, the first call scans any jar with a positive timestamp.
    if (file.lastModified() <= this.previousFileLastModified){
      return;
    }
    JarFile jar;
    try {
      jar = new JarFile(file);
    } catch (IOException e1) {
      throw new RuntimeException(e1);
    }
    try {
      Manifest m = jar.getManifest();
      manifestReloadable = (m!=null && m.getMainAttributes()!=null && m.getMainAttributes().getValue("JavaRebel-Reloadable")!=null);
      Enumeration e = jar.entries();
      while(e.hasMoreElements()){
        JarEntry entry = (JarEntry)e.nextElement();
        // -1 means the entry has no modification time
        if (entry.getTime() != -1L){
          // Entries without a time are left out of the map, so getEntryLastModified falls back to
          // the jar's own timestamp for them.
          entryLastModifiedCache.put(entry.getName(), new Long(entry.getTime()));
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        jar.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Recorded only after a complete scan, so if the scan throws, the next call tries again.
    this.previousFileLastModified = file.lastModified();
  }

  /**
   * Extract one file from a zip file.
   *
   * @param entryName name of the entry.
   * @return the bytes of the entry.
   */
  synchronized public byte[] getEntryBytes(String entryName) {
    try {
      FileInputStream fis = new FileInputStream(file);
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
      try {
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipEntry entry;

        // Scans the stream in order. The first entry whose name matches exactly is read to its end
        // and returned, and reaching the end without a match throws.
        while ((entry = zis.getNextEntry()) != null) {
          String entryFileName = entry.getName();
          if (!entryFileName.equals(entryName)) {
            continue;
          }

          ByteArrayOutputStream fos = new ByteArrayOutputStream(BUFFER_SIZE);
          int count;
          while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
            fos.write(buffer, 0, count);
          }
          fos.flush();
          fos.close();
          return fos.toByteArray();
        }
        throw new RuntimeException("Entry '" + entryName + "' in zip file '" + file.getName()
          + "' does not exist anymore!");
      }
      finally {
        fis.close();
        zis.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  synchronized public long getEntryLastModified(String entryName){
    resetCacheIfNecessary();
    Long time = (Long)this.entryLastModifiedCache.get(entryName);
    // Null covers names never seen in a scan as well as entries that have no time.
    if (time==null){
      return file.lastModified();
    }
    return time.longValue();
  }

  public synchronized boolean isManifestReloadable() {
    resetCacheIfNecessary();
    return manifestReloadable;
  }

  public File getFile() {
    return this.file;
  }

}
