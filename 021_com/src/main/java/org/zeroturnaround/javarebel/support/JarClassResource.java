/*
 * Represents one entry of a jar file. Bytes and timestamps come from the JarCache shared by all
 * resources of that jar, so they reuse its scanned metadata.
 */
package org.zeroturnaround.javarebel.support;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResource;

public class JarClassResource implements ClassResource {

  private static final String RELOADABLE_SUFFIX = "-reloadable.jar";

  private JarCache cache;
  private final String entryName;
  private URL url;

  JarClassResource(JarCache cache, URL url, String entryName){
    this.url = url;
    this.cache = cache;
    this.entryName = entryName;
  }

  public byte[] getBytes() {
    return cache.getEntryBytes(entryName);
  }

  public long lastModified() {
    return cache.getEntryLastModified(entryName);
  }

  /**
   * An entry is reloadable when the jar's manifest carries the reloadable attribute or when the
   * jar's file name ends in -reloadable.jar, compared case-insensitively.
   */
  public boolean isReloadable() {
    if (cache.isManifestReloadable()){
      return true;
    }
    if (cache.getFile().getName().toLowerCase().endsWith(RELOADABLE_SUFFIX)){
      return true;
    }
    return false;
  }

  public URL toURL() {
    return url;
  }

  public String toString(){
    return url.toString();
  }
}
