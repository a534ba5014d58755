/*
 * Combines several source groups into one, and the order of the array is the lookup priority.
 * Single-resource queries (findResource, hasResource and the bytes, URL and path getters) return
 * the first non-null or true answer, starting from the earliest member. getAllPaths, getSubPaths
 * and getSources instead merge what every member reports. The static factories build a composite
 * only for two or more members. With fewer members they return null or one of the inputs itself,
 * so callers must handle both results.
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

/**
 * Every query dereferences each member, so the array must hold no null elements.
 */
public class CompositeSource implements RebelSourceGroup {
  /**
   * Held by reference: ofArray stores the caller's array itself, so later writes to that array
   * change the members.
   */
  private final RebelSourceGroup[] sources;

  /**
   * A null collection gives null. Otherwise the collection becomes an array and follows ofArray's
   * rules, so an empty collection also gives null and a one-element collection gives that element.
   */
  public static RebelSourceGroup ofCollection(Collection<RebelSourceGroup> sources) {
    if (sources == null) {
      return null;
    }

    return ofArray(toSourceArray(sources));
  }

  private static RebelSourceGroup[] toSourceArray(Collection<RebelSourceGroup> sources) {
    return sources.toArray(new RebelSourceGroup[sources.size()]);
  }

  /**
   * A null side is dropped: (null, null) gives null, and (null, b) gives b itself. A composite is
   * built only when both sides are non-null.
   */
  public static RebelSourceGroup ofPair(RebelSourceGroup a, RebelSourceGroup b) {
    if (a == null) { return b;
    }
    if (b == null) { return a;
    }

    return new CompositeSource(new RebelSourceGroup[] {a, b});
  }

  /**
   * For example, a one-element array returns sources[0] unwrapped, and an empty or null array
   * returns null.
   */
  public static RebelSourceGroup ofArray(final RebelSourceGroup[] sources) {
    if ((sources == null) || (sources.length == 0)) {
      return null;
    }

    if (sources.length == 1) {
      return sources[0];
    }

    return new CompositeSource(sources);
  }

  private CompositeSource(RebelSourceGroup[] sources) {
    this.sources = sources;
  }

  @Override
  public String toString() {
    return Arrays.asList(this.sources).toString();
  }

  @Override
  public Set<String> getAllPaths() {
    // The LinkedHashSet keeps first-seen order and drops duplicates, so a path held by two members
    // appears once, where the earlier member placed it.
    Set<String> paths = new LinkedHashSet<String>();

    for (int i = 0; i < this.sources.length; i++) {
      // Each member must return a non-null set here, because it is passed straight to addAll.
      paths.addAll(this.sources[i].getAllPaths());
    }

    return paths;
  }

  @Override
  public Set<String> getSubPaths(String path) {
    Set<String> subPaths = new LinkedHashSet<String>();

    for (int i = 0; i < this.sources.length; i++) {
      Set<String> setSubPaths = this.sources[i].getSubPaths(path);

      // A member may return null for a path it does not know, and that counts as having no
      // children.
      if (setSubPaths != null) {
        subPaths.addAll(setSubPaths);
      }
    }

    return subPaths;
  }

  @Override
  public SourceResource findResource(String path) {
    // The first hit wins, so a resource in an earlier member hides the same path in later members.
    for (int i = 0; i < this.sources.length; i++) {
      SourceResource resource = this.sources[i].findResource(path);

      if (resource != null) {
        return resource;
      }
    }

    return null;
  }

  @Override
  public boolean hasResource(String path) {
    for (int i = 0; i < this.sources.length; i++) {
      if (this.sources[i].hasResource(path)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public byte[] getResourceBytes(String path) {
    for (int i = 0; i < this.sources.length; i++) {
      byte[] bytes = this.sources[i].getResourceBytes(path);

      if (bytes != null) {
        return bytes;
      }
    }

    return null;
  }

  @Override
  public URL getResourceUrl(String path) {
    for (int i = 0; i < this.sources.length; i++) {
      URL url = this.sources[i].getResourceUrl(path);

      if (url != null) {
        return url;
      }
    }

    return null;
  }

  @Override
  public String getResourcePath(String path) {
    for (int i = 0; i < this.sources.length; i++) {
      String value = this.sources[i].getResourcePath(path);

      if (value != null) {
        return value;
      }
    }

    return null;
  }

  @Override
  public String getResourceFilePath(String path) {
    for (int i = 0; i < this.sources.length; i++) {
      String value = this.sources[i].getResourceFilePath(path);
      if (value != null) {
        return value;
      }
    }

    return null;
  }

  @Override
  public RebelSource[] getSources() {
    List<RebelSource> sources = new ArrayList<RebelSource>();

    for (int i = 0; i < this.sources.length; i++) {
      RebelSource[] rebelSources = this.sources[i].getSources();

      if (rebelSources != null) {
        sources.addAll(Arrays.asList(rebelSources));
      }
    }

    // When no member reports any source the result is null, not an empty array.
    if (sources.isEmpty()) {
      return null;
    }

    return sources.toArray(new RebelSource[sources.size()]);
  }
}
