/*
 * Builds and acts as a composite override source. The static helpers collapse null, empty and
 * single-element inputs, and wrap two or more sources in one instance that queries them in order.
 * Single lookups stop at the first hit, while the multi-resource and getSources queries
 * concatenate each member's results.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

public final class OverrideSourceFactory implements OverrideSource {

  /**
   * A null or empty collection gives null and a one-element collection gives its only member, not
   * a wrapper.
   */
  public static OverrideSource fromCollection(Collection set) {
    if (set == null) return null;

    return fromArray(toArray(set));
  }

  /**
   * Either side may be null; with both present the left one is asked first.
   */
  public static OverrideSource combine(OverrideSource left, OverrideSource right) {
    if (left == null) return right;
    if (right == null) return left;

    return new OverrideSourceFactory(new OverrideSource[] { left, right });
  }

  public static OverrideSource fromArray(OverrideSource[] sources) {
    if (sources == null || sources.length == 0) return null;
    if (sources.length == 1) return sources[0];

    // The array is stored as passed, without copying.
    return new OverrideSourceFactory(sources);
  }

  private final OverrideSource[] sources;

  private OverrideSourceFactory(OverrideSource[] sources) {
    this.sources = sources;
  }

  /**
   * Members are asked in array order and the first non-null resource wins, so earlier sources
   * override later ones.
   */
  public Resource getLocalResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      Resource result = sources[i].getLocalResource(name);
      if (result != null) return result;
    }

    return null;
  }

  /**
   * Null or empty member results are skipped; if none contribute, null is returned rather than an
   * empty array.
   */
  public Resource[] getLocalResources(String name) {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] resources = sources[i].getLocalResources(name);
      if (resources != null && resources.length > 0) list.addAll(Arrays.asList(resources));
    }

    if (list.isEmpty()) return null;

    return (Resource[]) list.toArray(new Resource[list.size()]);
  }

  public RebelSource[] getSources() {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      RebelSource[] list_ = sources[i].getSources();
      if(list_ != null)
            list.addAll(Arrays.asList(list_));
    }

    if (list.isEmpty()) return null;

    return (RebelSource[]) list.toArray(new RebelSource[list.size()]);
  }

  private static OverrideSource[] toArray(Collection c) {
    return (OverrideSource[]) c.toArray(new OverrideSource[c.size()]);
  }

  public String toString() {
    return "MultiUrlResourceSource " + Arrays.asList(sources);
  }
}
