package com.talnolio.javarebel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Inverse of PrefixedSource2: shows only the delegate's subtree under the prefix, with the prefix
 * removed. With prefix "classes", "a.txt" is the delegate's "classes/a.txt".
 */
public class ReversePrefixSource implements VirtualSource2 {

  private final String prefix;
  private final VirtualSource2 delegate;

  public ReversePrefixSource(String prefix, VirtualSource2 delegate) {
    this.prefix = prefix.length() == 0 || prefix.endsWith("/") ? prefix : prefix + "/";
    this.delegate = delegate;
  }

  private Set<String> stripPrefix(Set<String> delegatePaths) {
    Set<String> paths = new LinkedHashSet<String>();
    if (delegatePaths != null) {
      for (String path : delegatePaths) {
        if (path.startsWith(prefix)) {
          paths.add(path.substring(prefix.length()));
        }
      }
    }
    return paths;
  }

  @Override
  public Set<String> getAllPaths() {
    return stripPrefix(delegate.getAllPaths());
  }

  @Override
  public Set<String> getSubPaths(String path) {
    return stripPrefix(delegate.getSubPaths(prefix + path));
  }

  @Override
  public VirtualResource2 getVirtualResource(String path) {
    return delegate.getVirtualResource(prefix + path);
  }

  @Override
  public boolean containsPath(String path) {
    return delegate.containsPath(prefix + path);
  }

  @Override
  public String getVirtualPath(String path) {
    return delegate.getVirtualPath(prefix + path);
  }

  @Override
  public RebelSource[] getSources() {
    return delegate.getSources();
  }

  @Override
  public String toString() {
    return "Reverse " + prefix + " -> " + delegate;
  }
}
