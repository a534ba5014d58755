/*
 * Joins several resource sources into one that asks each in order. A single-resource lookup
 * returns the first hit, and a multi-resource lookup gathers the hits of every source. The
 * factories drop null sources and return null instead of an empty composite, so an instance always
 * holds at least one source.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public final class CompositeResourceSource implements ResourceSource {

  private final ResourceSource[] sources;

  /**
   * With a null argument the other one is returned unwrapped, so two nulls give null and only two
   * non-null sources are wrapped.
   */
  public static ResourceSource combine(ResourceSource source1, ResourceSource source2) {
    if (source1 == null)
      return source2;
    if (source2 == null)
      return source1;
    return new CompositeResourceSource(new ResourceSource[] { source1, source2 });
  }

  public static ResourceSource combineArray(ResourceSource[] sources) {
    if (sources == null)
      return null;
    return combineCollection(Arrays.asList(sources));
  }

  public static ResourceSource combineCollection(Collection sources) {
    if (sources == null)
      return null;
    // Nulls are removed from a copy, so the caller's collection is left unchanged. For example,
    // [a, null, b] becomes a composite of a and b.
    Collection cleaned = new ArrayList(sources);
    for (Iterator iter = cleaned.iterator(); iter.hasNext();) {
      ResourceSource source = (ResourceSource) iter.next();
      if (source == null)
        iter.remove();
    }
    if (cleaned.isEmpty())
      return null;
    return new CompositeResourceSource(toSourceArray(cleaned));
  }

  private CompositeResourceSource(ResourceSource[] sources) {
    this.sources = sources;
  }

  /**
   * Order sets priority: the first source that returns a non-null resource wins, and later sources
   * are not queried.
   */
  public Resource getLocalResource(String resourcePath) {
    for (int i = 0; i < sources.length; i++) {
      Resource resource = sources[i].getLocalResource(resourcePath);
      if (resource != null)
        return resource;
    }
    return null;
  }

  /**
   * Each source's results are appended in source order. A null or empty result is skipped, and if
   * nothing is found the method returns null rather than an empty array.
   */
  public Resource[] getLocalResources(String resourcePath) {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] resources = sources[i].getLocalResources(resourcePath);
      if (resources != null && resources.length > 0) {
        list.addAll(Arrays.asList(resources));
      }
    }
    return list.isEmpty() ? null : (Resource[]) list.toArray(new Resource[list.size()]);
  }

  private static ResourceSource[] toSourceArray(Collection collection) {
    return (ResourceSource[]) collection.toArray(new ResourceSource[collection.size()]);
  }

  public String toString() {
    return "MultiResourceSource " + Arrays.asList(sources).toString();
  }
}
