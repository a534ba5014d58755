/*
 * Combines resource sources into one that searches them in order: getLocalResource returns the
 * first hit and getLocalResources appends every source's matches. The combine factories drop null
 * inputs and return null when nothing is left; the two-argument form hands back a lone non-null
 * source unwrapped, whereas the collection form wraps even a single source. close is passed on to
 * each source that is Closeable.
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

public final class CompositeResourceSource implements Closeable, ResourceSource {
  
  public static ResourceSource combine(ResourceSource first, ResourceSource second) {
    // For example combine(a, null) returns a itself; only two non-null arguments produce a
    // composite.
    return first == null ? second : second == null ? first : new CompositeResourceSource(new ResourceSource[] { first, second });
  }
  
  public static ResourceSource combine(ResourceSource[] sources) {
    return sources == null ? null : combine(Arrays.asList(sources));
  }

  public static ResourceSource combine(Collection<ResourceSource> sources) {
    if (sources == null) {
      return null;
    }
    
    // Copies first, so removing nulls leaves the caller's collection alone and also works for
    // fixed-size lists like the one Arrays.asList returns.
    sources = new ArrayList<ResourceSource>(sources);
    for (Iterator<ResourceSource> i = sources.iterator(); i.hasNext();) {
      if (i.next() == null) {
        i.remove();
      }
    }

    // A collection holding only nulls gives null, not an empty composite.
    return sources.isEmpty() ? null : new CompositeResourceSource(toSourceArray(sources));
  }

  private final ResourceSource[] sources;
  
  private CompositeResourceSource(ResourceSource[] sources) {
    this.sources = sources;
  }

  public Resource getLocalResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      Resource sub = sources[i].getLocalResource(name);
      if (sub != null) {
        return sub;
      }
    }
    return null;
  }
  
  public Resource[] getLocalResources(String name) {
    List result = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] sub = sources[i].getLocalResources(name);
      if (sub != null && sub.length > 0) {
        result.addAll(Arrays.asList(sub));
      }
    }
    return result.isEmpty() ? null : (Resource[]) result.toArray(new Resource[result.size()]);
  }

  private static ResourceSource[] toSourceArray(Collection<ResourceSource> sources) {
    return sources.toArray(new ResourceSource[sources.size()]);
  }

  public String toString() {
    return "MultiResourceSource " + Arrays.asList(sources);
  }

  public void close() throws IOException {
    for (int i = 0; i < sources.length; i++) {
      // Every failure, errors included, is swallowed so the remaining sources still get closed.
      try {
        if (sources[i] instanceof Closeable) {
          ((Closeable) sources[i]).close();
        }
      } catch (Throwable t) {
        // ignore
      }
    }
  }

}
