package com.talnolio.javarebel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Mounts the delegate under a prefix: with prefix "lib", the outer path "lib/a" is the delegate's
 * "a". Paths outside the prefix are not found.
 */
public class PrefixedSource2 implements VirtualSource2 {

  private final String prefix;
  private final VirtualSource2 delegate;

  public PrefixedSource2(String prefix, VirtualSource2 delegate) {
    this.prefix = prefix.length() == 0 || prefix.endsWith("/") ? prefix : prefix + "/";
    this.delegate = delegate;
  }

  private String toDelegatePath(String path) {
    return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
  }

  @Override
  public Set<String> getAllPaths() {
    Set<String> paths = new LinkedHashSet<String>();
    for (String path : delegate.getAllPaths()) {
      paths.add(prefix + path);
    }
    return paths;
  }

  @Override
  public Set<String> getSubPaths(String path) {
    String inner = toDelegatePath(path);
    if (inner == null) {
      return Collections.emptySet();
    }
    Set<String> paths = new LinkedHashSet<String>();
    Set<String> sub = delegate.getSubPaths(inner);
    if (sub != null) {
      for (String subPath : sub) {
        paths.add(prefix + subPath);
      }
    }
    return paths;
  }

  @Override
  public VirtualResource2 getVirtualResource(String path) {
    String inner = toDelegatePath(path);
    return inner == null ? null : delegate.getVirtualResource(inner);
  }

  @Override
  public boolean containsPath(String path) {
    String inner = toDelegatePath(path);
    return inner != null && delegate.containsPath(inner);
  }

  @Override
  public String getVirtualPath(String path) {
    String inner = toDelegatePath(path);
    return inner == null ? null : delegate.getVirtualPath(inner);
  }

  @Override
  public RebelSource[] getSources() {
    return delegate.getSources();
  }

  @Override
  public String toString() {
    return prefix + " -> " + delegate;
  }
}
