package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Joins several virtual sources into one. Members are asked in order and the first answer wins, so
 * the order sets precedence.
 */
public class CompositeSource2 implements VirtualSource2 {

  private final VirtualSource2[] sources;

  /**
   * Null or empty gives null, and a single member is returned as it is.
   */
  public static VirtualSource2 of(Collection<? extends VirtualSource2> sources) {
    if (sources == null || sources.isEmpty()) {
      return null;
    }
    if (sources.size() == 1) {
      return sources.iterator().next();
    }
    return new CompositeSource2(sources.toArray(new VirtualSource2[sources.size()]));
  }

  private CompositeSource2(VirtualSource2[] sources) {
    this.sources = sources;
  }

  @Override
  public Set<String> getAllPaths() {
    Set<String> paths = new LinkedHashSet<String>();
    for (VirtualSource2 source : sources) {
      paths.addAll(source.getAllPaths());
    }
    return paths;
  }

  @Override
  public Set<String> getSubPaths(String path) {
    Set<String> paths = new LinkedHashSet<String>();
    for (VirtualSource2 source : sources) {
      Set<String> sub = source.getSubPaths(path);
      if (sub != null) {
        paths.addAll(sub);
      }
    }
    return paths;
  }

  @Override
  public VirtualResource2 getVirtualResource(String path) {
    for (VirtualSource2 source : sources) {
      VirtualResource2 res = source.getVirtualResource(path);
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  @Override
  public boolean containsPath(String path) {
    for (VirtualSource2 source : sources) {
      if (source.containsPath(path)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getVirtualPath(String path) {
    for (VirtualSource2 source : sources) {
      String value = source.getVirtualPath(path);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Null, not empty, when no member has sources.
   */
  @Override
  public RebelSource[] getSources() {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (VirtualSource2 source : sources) {
      RebelSource[] sub = source.getSources();
      if (sub != null) {
        result.addAll(Arrays.asList(sub));
      }
    }
    return result.isEmpty() ? null : result.toArray(new RebelSource[result.size()]);
  }

  @Override
  public String toString() {
    return Arrays.asList(sources).toString();
  }
}
