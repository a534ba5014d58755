/*
 * Keeps metadata for one jar file: the last-modified time of each entry and whether the manifest
 * marks the jar reloadable. The metadata is read lazily and re-read only when the file's own
 * timestamp grows past the one last seen. Entry bytes, by contrast, are read straight from the
 * file on every call. All public methods except getFile are synchronized on the instance.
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
  private final static int BUFFER_SIZE = 8192 + 2;
  private File file;
  /** Cached only for checking jar modified status. */
  private long previousFileLastModified = Long.MIN_VALUE;
  private Map entryLastModifiedCache = new HashMap();
  private boolean manifestReloadable = false;
  
  public JarCache(File file) {
    this.file = file;
    // Starting at 0 means the first query loads the metadata for any file with a positive
    // timestamp. A missing file reports 0 and so is never scanned.
    previousFileLastModified = 0;
  }

  private void resetCacheIfNecessary() {
    long newLastModified = file.lastModified();
    if (newLastModified <= previousFileLastModified) {
      return;
    }
    
    JarFile jarFile;
    try {
      jarFile = new JarFile(file);
    }  catch (IOException e) {
      throw new RuntimeException(e);
    }
    try {
      Manifest manifest = jarFile.getManifest();
      // The jar counts as reloadable when its main manifest attributes contain a
      // JavaRebel-Reloadable key, whatever its value.
      manifestReloadable = manifest != null && manifest.getMainAttributes() != null && manifest.getMainAttributes().getValue("JavaRebel-Reloadable") != null;
      Enumeration entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = (JarEntry) entries.nextElement();
        // Entries with an unknown time (-1) are not stored, so getEntryLastModified falls back to
        // the jar's own timestamp for them. The map is only added to or overwritten, never
        // cleared.
        if (entry.getTime() != -1) {
          entryLastModifiedCache.put(entry.getName(), new Long(entry.getTime()));
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        jarFile.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    previousFileLastModified = file.lastModified();
  }

  /**
   * Gets the bytecode from jar entry. Uses java.util.zip.ZipInputStream to extract the bytes.
   */
  public synchronized byte[] getEntryBytes(String name) {
    ZipInputStream jarStream;
    try {
      FileInputStream stream = new FileInputStream(file);
      jarStream = new ZipInputStream(new BufferedInputStream(stream));
      try {
        byte[] buff = new byte[BUFFER_SIZE];
        ZipEntry entry;
        // Entries are scanned in stream order until a name matches exactly. Reaching the end
        // throws, so a name removed from the jar fails here rather than returning null.
        do {
          entry = jarStream.getNextEntry();
          if (entry == null) {
            throw new RuntimeException("Entry '" + name +  "' in zip file '" + file.getName() +  "' does not exist anymore!");
          }
        } while (!entry.getName().equals(name));
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(BUFFER_SIZE);
        int rb = 0;
        while((rb = jarStream.read(buff, 0, BUFFER_SIZE)) != -1){
          byteBuff.write(buff, 0, rb);
        }
        byteBuff.flush();
        byteBuff.close();
        return byteBuff.toByteArray();
      } finally {
        stream.close();
        jarStream.close();        
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public synchronized long getEntryLastModified(String name) {
    resetCacheIfNecessary();
    Long lm = (Long) entryLastModifiedCache.get(name);
    if (lm == null) {
      return file.lastModified();
    }
    return lm.longValue();
  }

  public synchronized boolean isManifestReloadable() {
    resetCacheIfNecessary();
    return manifestReloadable;
  }
  
  public File getFile() {
    return file;
  }
}
