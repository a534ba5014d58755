/*
 * Does the reverse of prefixing: it exposes only the part of a delegate that lies under a fixed
 * prefix, with the prefix removed. Incoming paths get the prefix prepended before every call, so
 * lookups always reach the delegate. Listed paths that lack the prefix are dropped, and the rest
 * lose it. For example, with prefix "classes/", the delegate path "classes/a/B.class" appears as
 * "a/B.class", while "lib/x.jar" is hidden.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class ReversePrefixedSource implements RebelSourceGroup {
  private final String prefix;
  private final RebelSourceGroup delegate;
  private final int prefixLength;

  public ReversePrefixedSource(String prefix, RebelSourceGroup delegate) {
    this.prefix = prefix;
    this.delegate = delegate;

    this.prefixLength = prefix.length();
  }

  public String getPrefix() {
    return this.prefix;
  }

  public RebelSourceGroup getDelegate() {
    return this.delegate;
  }

  @Override
  public String toString() {
    return new StringBuffer("Reverse ").append(this.prefix).append(" -> ").append(this.delegate.toString()).toString();
  }

  @Override
  public Set<String> getAllPaths() {
    Set<String> paths = new LinkedHashSet<String>();

    Iterator<String> pathIt = this.delegate.getAllPaths().iterator();

    while (pathIt.hasNext()) {
      String path = pathIt.next();

      // Only paths inside the prefix are kept. Stripping them maps the delegate's "classes/"
      // itself to the empty path.
      if (path.startsWith(this.prefix)) {
        paths.add(path.substring(this.prefixLength));
      }
    }

    return paths;
  }

  @Override
  public Set<String> getSubPaths(String path) {
    Set<String> subPaths = new LinkedHashSet<String>();

    // The delegate is asked for the children of the prefixed path, and its result must be
    // non-null. Any child that lacks the prefix is dropped.
    Iterator<String> subPathIt = this.delegate.getSubPaths(this.prefix + path).iterator();

    while (subPathIt.hasNext()) {
      String subPath = subPathIt.next();

      if (subPath.startsWith(this.prefix)) {
        subPaths.add(subPath.substring(this.prefixLength));
      }
    }

    return subPaths;
  }

  @Override
  public SourceResource findResource(String path) {
    // No prefix check is made here, because the prefix is added rather than required.
    return this.delegate.findResource(this.prefix + path);
  }

  @Override
  public boolean hasResource(String path) {
    return this.delegate.hasResource(this.prefix + path);
  }

  @Override
  public byte[] getResourceBytes(String path) {
    return this.delegate.getResourceBytes(this.prefix + path);
  }

  @Override
  public URL getResourceUrl(String path) {
    return this.delegate.getResourceUrl(this.prefix + path);
  }

  @Override
  public String getResourcePath(String path) {
    return this.delegate.getResourcePath(this.prefix + path);
  }

  @Override
  public String getResourceFilePath(String path) {
    return this.delegate.getResourceFilePath(this.prefix + path);
  }

  @Override
  public RebelSource[] getSources() {
    return this.delegate.getSources();
  }
}
