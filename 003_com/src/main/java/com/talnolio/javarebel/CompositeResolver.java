/*
 * Combines several ResourceLookup delegates into one. Set queries merge every delegate's results
 * in order, and single-value queries return the first non-null answer. The factory methods avoid
 * wrapping when there is nothing to combine: they return null for no lookups and the lookup itself
 * for one.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CompositeResolver implements ResourceLookup {

  /**
   * A null collection gives null, an empty one gives null through of(ResourceLookup[]), and a
   * single element comes back unwrapped.
   */
  public static ResourceLookup of(Collection resources) {
    if (resources == null)
      return null;
    return of(toArray(resources));
  }

  private static ResourceLookup[] toArray(Collection resources) {
    return (ResourceLookup[]) resources.toArray(new ResourceLookup[resources.size()]);
  }

  /**
   * A null argument is dropped, so of(a, null) returns a itself and of(null, null) returns null.
   */
  public static ResourceLookup of(ResourceLookup resource1, ResourceLookup resource2) {
    if (resource1 == null)
      return resource2;
    if (resource2 == null)
      return resource1;
    return new CompositeResolver(new ResourceLookup[] { resource1, resource2 });
  }

  public static ResourceLookup of(ResourceLookup[] resources) {
    if (resources == null || resources.length == 0)
      return null;
    if (resources.length == 1)
      return resources[0];
    return new CompositeResolver(resources);
  }

  /**
   * Delegate order is priority order. The array passed to of(ResourceLookup[]) is stored as is, so
   * callers should not change it afterwards.
   */
  private final ResourceLookup[] delegates;

  private CompositeResolver(ResourceLookup[] delegates) {
    this.delegates = delegates;
  }

  public String toString() {
    return Arrays.asList(delegates).toString();
  }

  public Set getAllEntries() {
    // LinkedHashSet removes duplicates while keeping the first-seen order across delegates.
    Set result = new LinkedHashSet();
    for (int i = 0; i < delegates.length; i++) {
      result.addAll(delegates[i].getAllEntries());
    }
    return result;
  }

  public Set getEntriesFor(String key) {
    Set result = new LinkedHashSet();
    for (int i = 0; i < delegates.length; i++) {
      // A delegate may return null here; it is skipped rather than merged.
      Set entries = delegates[i].getEntriesFor(key);
      if (entries != null) {
        result.addAll(entries);
      }
    }
    return result;
  }

  /**
   * First non-null wins. For example, with delegates [A, B], if A returns null for a key and B
   * returns an entry, B's entry is returned and later delegates are not asked.
   */
  public ResourceEntry findEntry(String key) {
    ResourceEntry result;
    for (int i = 0; i < delegates.length; i++) {
      result = delegates[i].findEntry(key);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public boolean hasResource(String resourceName) {
    for (int i = 0; i < delegates.length; i++) {
      if (delegates[i].hasResource(resourceName))
        return true;
    }
    return false;
  }

  /**
   * Returns the first delegate's non-null bytes; null only when no delegate has the resource.
   */
  public byte[] getResourceBytes(String resourceName) {
    byte[] result;
    for (int i = 0; i < delegates.length; i++) {
      result = delegates[i].getResourceBytes(resourceName);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public URL getResourceUrl(String resourceName) {
    URL result;
    for (int i = 0; i < delegates.length; i++) {
      result = delegates[i].getResourceUrl(resourceName);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public String getResourceText(String resourceName) {
    String result;
    for (int i = 0; i < delegates.length; i++) {
      result = delegates[i].getResourceText(resourceName);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public String mapResourceName(String resourceName) {
    String result;
    for (int i = 0; i < delegates.length; i++) {
      result = delegates[i].mapResourceName(resourceName);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

}
