package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * A web source whose lookups resolve "." and ".." segments first (DirectorySource2.canonicalize),
 * so "a/../b.jsp" finds "b.jsp". A path that climbs above the root finds nothing.
 */
public class PathNormalizingSource implements VirtualSource2 {

  private final VirtualSource2 source;

  public PathNormalizingSource(VirtualSource2 source) {
    this.source = source;
  }

  public Set<String> getAllPaths() {
    return source.getAllPaths();
  }

  public Set<String> getSubPaths(String path) {
    String normalized = DirectorySource2.canonicalize(path);
    return normalized == null ? null : source.getSubPaths(normalized);
  }

  public VirtualResource2 getVirtualResource(String path) {
    String normalized = DirectorySource2.canonicalize(path);
    return normalized == null ? null : source.getVirtualResource(normalized);
  }

  public boolean containsPath(String path) {
    String normalized = DirectorySource2.canonicalize(path);
    return normalized != null && source.containsPath(normalized);
  }

  public String getVirtualPath(String path) {
    return source.getVirtualPath(path);
  }

  public RebelSource[] getSources() {
    return source.getSources();
  }

  public String toString() {
    return source.toString();
  }
}
