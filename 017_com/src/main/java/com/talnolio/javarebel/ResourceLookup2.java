/*
 * Pairs a class loader with an optional map from class name to recorded resource URLs, created
 * only when useMultiCache is set. recordResource ignores null URLs and does nothing without the
 * map. getResources reads the map directly, so it needs the map to exist.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResourceLookup2 {
  final FileListenerMap urlCache;
  final ClassLoader loader;

  @SuppressWarnings("unchecked")
  ResourceLookup2(ClassLoader loader, boolean useMultiCache) {
    this.loader = loader;
    FileListenerMap cache = null;
    if (useMultiCache) {
      cache = FileListenerMap.create(new HashMap(), hashSetClass == null ? hashSetClass=new HashSet[0].getClass().getComponentType() : hashSetClass);
    }
    this.urlCache = cache;
  }

  @SuppressWarnings("unchecked")
  void recordResource(final String resource, final URL url) {
    if (urlCache != null && url != null)
      urlCache.put(resource, url);
  }

  @SuppressWarnings("unchecked")
  Set getResources(String resource) {
    return (Set) urlCache.getAll(resource);
  }

  static Class hashSetClass;
}
