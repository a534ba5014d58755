/*
 * Chains extended resource sources so they act as one: single lookups return the first non-null
 * hit in array order, and plural lookups and the rebel source list merge results from every
 * member. The combine factories are the only way in and avoid a chain when fewer than two sources
 * are given.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * This class represents simple source chain.
 */
public final class UrlResourceSourceChain implements ExtendedResourceSource
{
  private final ExtendedResourceSource[] sources;

  public static ExtendedResourceSource combine(Collection<ExtendedResourceSource> c) {
    if (c == null) {
      return null;
    }
    else {
      // Converts to an array and reuses the array form's empty and single-source rules.
      return combine(toArray(c));
    }
  }

  public static ExtendedResourceSource combine(ExtendedResourceSource a, ExtendedResourceSource b) {
    if (a == null) {
      return b;
    }
    else if (b == null) {
      return a;
    }
    else {
      return new UrlResourceSourceChain(new ExtendedResourceSource[] { a, b});
    }
  }

  /**
   * Null or empty gives null and one source is returned as is; the array is kept, not copied, so
   * its elements must be non-null.
   */
  public static ExtendedResourceSource combine(ExtendedResourceSource[] sources) {
    if (sources == null || sources.length == 0) {
      return null;
    }
    else if (sources.length == 1) {
      return sources[0];
    }
    else {
      return new UrlResourceSourceChain(sources);
    }
  }

  private UrlResourceSourceChain(ExtendedResourceSource[] sources) {
    this.sources = sources;
  }

  // Impl ----------------------------------------------------------------------------------------

  public Resource getLocalResource(String name)
  {
    for (int i = 0; i < sources.length; i++)
    {
      Resource ret = sources[i].getLocalResource(name);

      if (ret != null)
      {
        return ret;
      }
    }

    return null;
  }

  public Resource[] getLocalResources(String localClassName)
  {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++)
    {
      Resource[] res = sources[i].getLocalResources(localClassName);
      if (res != null && res.length > 0) {
        list.addAll(Arrays.asList(res));
      }
    }
    // Null rather than an empty array when nothing matches.
    if (list.isEmpty()) return null;
    return (Resource[]) list.toArray(new Resource[list.size()]);
  }

  public RebelSource[] getSources2()
  {
    List list = new ArrayList();

    for (int i = 0; i < sources.length; i++)
    {
      RebelSource[] rs = sources[i].getSources2();

      // Members returning null are skipped; the merged list is null when no member has rebel
      // sources.
      if (rs != null) {
        list.addAll(Arrays.asList(rs));
      }
    }

    if (list.isEmpty()) {
      return null;
    }
    else {
      return (RebelSource[]) list.toArray(new RebelSource[list.size()]);
    }
  }

  private static ExtendedResourceSource[] toArray(Collection<ExtendedResourceSource> c) {
    return c.toArray(new ExtendedResourceSource[c.size()]);
  }

  /**
   * Lists members in order, which is the lookup priority.
   */
  public String toString() {
    return "MultiUrlResourceSource " + Arrays.asList(sources);
  }

}
