/*
 * Merges resource sources into one chain that asks each member in order, and closes the closeable
 * members together. The static combine methods are the only way to build it: they drop null
 * members, and the two-argument form returns the lone non-null input instead of a chain. Single
 * lookups stop at the first non-null hit; the plural lookup merges all hits.
 */
package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * This class represents simple source chain.
 */
public final class ResourceSourceChain implements Closeable, ResourceSource
{
  private final ResourceSource[] sources;

  public static ResourceSource combine(ResourceSource a, ResourceSource b) {
    if (a == null) {
      return b;
    }
    else if (b == null) {
      return a;
    }
    else {
      return new ResourceSourceChain(new ResourceSource[] { a, b});
    }
  }

  public static ResourceSource combine(ResourceSource[] sources) {
    if (sources == null) {
      return null;
    }
    // Array form delegates to the collection form, so null elements are dropped there too.
    return combine( Arrays.asList(sources) );
  }

  public static ResourceSource combine(Collection<ResourceSource> c) {
    if (c == null) {
      return null;
    }

    // Copies into a new list so removing nulls leaves the caller's collection unchanged.
    Collection nonNull = new ArrayList(c);

    // remove nulls
    for (Iterator iterator = nonNull.iterator(); iterator.hasNext();) {
      ResourceSource source = (ResourceSource) iterator.next();

      if (source == null) {
        iterator.remove();
      }
    }

    // An all-null or empty input gives null; one non-null source still gets wrapped in a chain.
    if (nonNull.isEmpty()) return null;

    return new ResourceSourceChain(toArray(nonNull));
  }

  private ResourceSourceChain(ResourceSource[] sources) {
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
    // Returns null rather than an empty array when no source matches.
    if (list.isEmpty()) return null;
    return (Resource[]) list.toArray(new Resource[list.size()]);
  }

  private static ResourceSource[] toArray(Collection<ResourceSource> c) {
    return c.toArray(new ResourceSource[c.size()]);
  }

  public String toString() {
    return "MultiResourceSource " + Arrays.asList(sources);
  }

  public void close() throws IOException {
    for (int i = 0; i < sources.length; i++) {
      // Each close is wrapped on its own so one failing source doesn't stop the rest; any
      // Throwable is dropped.
      try {
        if (sources[i] instanceof Closeable) {
          ((Closeable) sources[i]).close();
        }
      } catch (Throwable ignored) {
      }
    }
  }
}
