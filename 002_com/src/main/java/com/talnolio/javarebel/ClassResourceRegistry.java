/*
 * Keeps one OracleResourceSource per class loader and registers the loader with JRebel on every
 * register call.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ClassResourceRegistry {

  /**
   * Weak identity keys keep entries from holding loaders alive; the synchronized wrapper guards
   * each single get and put.
   */
  private static final Map<ClassLoader, ClassResourceSource> resourceSources = Collections.synchronizedMap(
                      new WeakIdentityHashMap<ClassLoader, ClassResourceSource>());

  public static void register(ClassLoader cl, Object searchPolicy) {
    ClassResourceSource resourceSource = resourceSources.get(cl);
    if (resourceSource == null) {
      // Only the first call's searchPolicy is used; later calls for the same loader reuse the
      // stored source.
      resourceSource = new OracleResourceSource(searchPolicy);
      resourceSources.put(cl, resourceSource);
    }
    IntegrationFactory.getInstance().registerClassLoader(cl, resourceSource);
  }
}
