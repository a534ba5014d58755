/*
 * Mounts another source under a fixed prefix, the reverse of PrefixStrippedSource. Names must
 * start with the prefix, which is cut off before delegating. Every path the source returns gets
 * the prefix put in front. Names outside the prefix are answered with null, false or an empty set
 * without asking the source. With prefix WEB-INF/lib/, the name WEB-INF/lib/x.jar is looked up in
 * the source as x.jar.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class PrefixedSource implements VirtualResourceSource {

  private final String prefix;

  private final VirtualResourceSource source;

  private final int prefixLength;

  public PrefixedSource(String prefix, VirtualResourceSource source) {
    this.prefix = prefix;
    this.source = source;
    // prefix must be non-null; its length is cached for the substring calls.
    this.prefixLength = prefix.length();
  }

  public String toString() {
    return new StringBuffer(prefix).append(" -> ").append(source.toString()).toString();
  }

  public Set getAllPaths() {
    Set paths = new LinkedHashSet();
    Iterator iter = source.getAllPaths().iterator();
    while (iter.hasNext()) {
      String subPath = (String) iter.next();
      paths.add(prefix + subPath);
    }
    return paths;
  }

  public Set findPaths(String prefix) {
    // A query outside the mount gives no results, so a parent such as WEB-INF/ returns nothing
    // from this source. Asking for WEB-INF/lib/ itself passes an empty sub-prefix to the source.
    if (!prefix.startsWith(this.prefix))
      return Collections.EMPTY_SET;
    String subPrefix = prefix.substring(prefixLength);
    Set resultPaths = new LinkedHashSet();
    Iterator iter = source.findPaths(subPrefix).iterator();
    while (iter.hasNext()) {
      String path = (String) iter.next();
      resultPaths.add(this.prefix + path);
    }
    return resultPaths;
  }

  public VirtualResource getResource2(String resourceName) {
    // The same guard opens each lookup below: a name that does not match never reaches the source,
    // and a null name throws NullPointerException from startsWith.
    if (!resourceName.startsWith(this.prefix))
      return null;
    String subName = resourceName.substring(prefixLength);
    return source.getResource2(subName);
  }

  public boolean exists(String resourceName) {
    if (!resourceName.startsWith(this.prefix))
      return false;
    String subName = resourceName.substring(prefixLength);
    return source.exists(subName);
  }

  public byte[] getBytes(String resourceName) {
    if (!resourceName.startsWith(this.prefix))
      return null;
    String subName = resourceName.substring(prefixLength);
    return source.getBytes(subName);
  }

  public URL getUrl(String resourceName) {
    if (!resourceName.startsWith(this.prefix))
      return null;
    String subName = resourceName.substring(prefixLength);
    return source.getUrl(subName);
  }

  public String getRealPath2(String resourceName) {
    if (!resourceName.startsWith(this.prefix))
      return null;
    String subName = resourceName.substring(prefixLength);
    return source.getRealPath2(subName);
  }

  public String getLocalPath(String resourceName) {
    if (!resourceName.startsWith(this.prefix))
      return null;
    String subName = resourceName.substring(prefixLength);
    return source.getLocalPath(subName);
  }

  public RebelSource[] getSources() {
    return source.getSources();
  }
}
