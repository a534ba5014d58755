/*
 * Combines plain resource sources into one that searches them in order. The static combine methods
 * are the only way to build one, and they drop null inputs. getLocalResource returns the first
 * hit, while getLocalResources joins the results of all sources. close passes closing on to each
 * member that is itself Closeable.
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

public final class MultiResourceSource implements Closeable, ResourceSource {

  /**
   * With one side null the other is returned unwrapped, so combining null with null yields null.
   */
  public static ResourceSource combine(ResourceSource one, ResourceSource other) {
    if (one == null)
      return other;
    else if (other == null)
      return one;
    return new MultiResourceSource(new ResourceSource[] { one, other });
  }
  
  public static ResourceSource combine(ResourceSource[] sources) {
    if (sources == null)
      return null;
    return combine(Arrays.asList(sources));
  }
  
  public static ResourceSource combine(Collection<ResourceSource> sources) {
    if (sources == null)
      return null;
    // Copied so that removing nulls never changes the caller's collection.
    sources = new ArrayList<ResourceSource>(sources);
    for (Iterator<ResourceSource> it = sources.iterator(); it.hasNext();) {
      ResourceSource src = it.next();
      if (src == null)
        it.remove();
    }
    if (sources.isEmpty())
      return null;
    // Unlike the two-argument form, a single remaining source is still wrapped in a new combined
    // source.
    return new MultiResourceSource(toSourceArray(sources));
  }
  
  private final ResourceSource[] sources;

  private MultiResourceSource(ResourceSource[] sources) {
    this.sources = sources;
  }

  @Override
  public Resource getLocalResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      Resource rtr = sources[i].getLocalResource(name);
      if (rtr != null)
        return rtr;
    }
    return null;
  }

  @Override
  public Resource[] getLocalResources(String name) {
    List<Resource> rtr = new ArrayList<Resource>();
    for (int i = 0; i < sources.length; i++) {
      Resource[] resources = sources[i].getLocalResources(name);
      if (resources != null && resources.length > 0) {
        rtr.addAll(Arrays.asList(resources));
      }
    }
    // An empty result becomes null; for example, two sources returning 1 and 2 resources give an
    // array of 3 in source order.
    return rtr.isEmpty() ? null : rtr.toArray(new Resource[rtr.size()]);
  }

  private static ResourceSource[] toSourceArray(Collection<ResourceSource> sources) {
    return sources.toArray(new ResourceSource[sources.size()]);
  }

  @Override
  public String toString() {
    return "MultiResourceSource " + Arrays.asList(sources);
  }

  @Override
  public void close() throws IOException {
    for (int i = 0; i < sources.length; i++) {
      try {
        if (sources[i] instanceof Closeable) {
          ((Closeable) sources[i]).close();
        }
      } catch (Throwable e) {
        // ignore
      }
    }
  }

}
