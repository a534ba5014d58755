/*
 * Presents a subtree of another source as its own root. Every lookup puts the fixed prefix in
 * front of the name before delegating. Path listings keep only the source paths that start with
 * that prefix and cut it off. With prefix WEB-INF/classes/, a request for a.txt goes to the source
 * as WEB-INF/classes/a.txt.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class PrefixStrippedSource implements VirtualResourceSource {

  private final String prefix;

  private final VirtualResourceSource source;

  private final int prefixLength;

  public PrefixStrippedSource(String prefix, VirtualResourceSource source) {
    this.prefix = prefix;
    this.source = source;
    // prefix must be non-null; its length is cached for the substring calls.
    this.prefixLength = prefix.length();
  }

  public String toString() {
    return new StringBuffer("Reverse ").append(prefix).append(" -> ").append(source.toString()).toString();
  }

  public Set getAllPaths() {
    Set paths = new LinkedHashSet();
    Iterator iter = source.getAllPaths().iterator();
    while (iter.hasNext()) {
      String sourcePath = (String) iter.next();
      if (sourcePath.startsWith(prefix))
        paths.add(sourcePath.substring(prefixLength));
    }
    return paths;
  }

  public Set findPaths(String prefix) {
    Set resultPaths = new LinkedHashSet();
    // The parameter shadows the field: this.prefix is the fixed prefix and prefix is the caller's,
    // so the source is asked for the two joined.
    Iterator iter = source.findPaths(this.prefix + prefix).iterator();
    while (iter.hasNext()) {
      String path = (String) iter.next();
      if (path.startsWith(this.prefix))
        resultPaths.add(path.substring(prefixLength));
    }
    return resultPaths;
  }

  public VirtualResource getResource2(String resourceName) {
    return source.getResource2(prefix + resourceName);
  }

  public boolean exists(String resourceName) {
    return source.exists(prefix + resourceName);
  }

  public byte[] getBytes(String resourceName) {
    return source.getBytes(prefix + resourceName);
  }

  public URL getUrl(String resourceName) {
    return source.getUrl(prefix + resourceName);
  }

  public String getRealPath2(String resourceName) {
    return source.getRealPath2(prefix + resourceName);
  }

  public String getLocalPath(String resourceName) {
    return source.getLocalPath(prefix + resourceName);
  }

  public RebelSource[] getSources() {
    // Passed straight through, unaffected by the prefix.
    return source.getSources();
  }
}
