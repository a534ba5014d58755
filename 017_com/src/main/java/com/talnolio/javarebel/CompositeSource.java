/*
 * Combines several resource sources into one that asks each in array order. Single-resource
 * lookups return the first non-null answer, so an earlier source shadows a later one that has the
 * same name. Path listings and getSources merge what every source reports. The static of methods
 * decide whether a wrapper is needed at all.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class CompositeSource implements VirtualResourceSource {

  /**
   * A null collection gives null; an empty one becomes a zero-length array, which the array
   * overload also turns into null.
   */
  public static VirtualResourceSource of(Collection sources) {
    if (sources == null) return null;
    return of(toArray(sources));
  }
  
  private static VirtualResourceSource[] toArray(Collection sources) {
    // The typed array makes toArray throw ArrayStoreException if any element is not a
    // VirtualResourceSource.
    return (VirtualResourceSource[]) sources.toArray(new VirtualResourceSource[sources.size()]);
  }

  public static VirtualResourceSource of(VirtualResourceSource[] sources) {
    if (sources == null || sources.length == 0) return null;
    // A single source is returned as it is, unwrapped, so callers cannot assume the result is a
    // CompositeSource.
    if (sources.length == 1) return sources[0];
    return new CompositeSource(sources);
  }

  /**
   * Kept as passed, not copied.
   */
  private final VirtualResourceSource[] sources;

  private CompositeSource(VirtualResourceSource[] sources) {
    this.sources = sources;
  }

  public String toString() {
    return Arrays.asList(sources).toString();
  }

  public Set getAllPaths() {
    // LinkedHashSet drops duplicates across sources while keeping the order in which paths were
    // first seen.
    Set paths = new LinkedHashSet();
    for (int i = 0; i < sources.length; i++)
      paths.addAll(sources[i].getAllPaths());
    return paths;
  }

  public Set findPaths(String prefix) {
    Set paths = new LinkedHashSet();
    for (int i = 0; i < sources.length; i++) {
      Set subPaths = sources[i].findPaths(prefix);
      // A source may answer null here; it is skipped rather than merged.
      if (subPaths != null)
        paths.addAll(subPaths);
    }
    return paths;
  }

  public VirtualResource getResource2(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      VirtualResource resource = sources[i].getResource2(resourceName);
      if (resource != null) return resource;
    }
    return null;
  }

  public boolean exists(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      if (sources[i].exists(resourceName)) return true;
    }
    return false;
  }

  public byte[] getBytes(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      byte[] bytes = sources[i].getBytes(resourceName);
      if (bytes != null) return bytes;
    }
    return null;
  }

  public URL getUrl(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      URL url = sources[i].getUrl(resourceName);
      if (url != null) return url;
    }
    return null;
  }

  public String getRealPath2(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      String realPath = sources[i].getRealPath2(resourceName);
      if (realPath != null) return realPath;
    }
    return null;
  }

  public String getLocalPath(String resourceName) {
    for (int i = 0; i < sources.length; i++) {
      String localPath = sources[i].getLocalPath(resourceName);
      if (localPath != null) return localPath;
    }
    return null;
  }

  public RebelSource[] getSources() {
    List sources = new ArrayList();
    for (int i = 0; i < this.sources.length; i++) {
      RebelSource[] subSources = this.sources[i].getSources();
      if (subSources != null)
        sources.addAll(Arrays.asList(subSources));
    }
    // Gives null instead of an empty array when no wrapped source reports any, matching the null a
    // single source may return.
    if (sources.isEmpty())
      return null;
    return (RebelSource[]) sources.toArray(new RebelSource[sources.size()]);
  }
}
