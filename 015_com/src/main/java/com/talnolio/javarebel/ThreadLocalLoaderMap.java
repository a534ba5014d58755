/*
 * Gives each thread its own initially empty map from type names to class loaders, created on first
 * get.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class ThreadLocalLoaderMap extends ThreadLocal<Map<String, ClassLoader>> {

  protected Map<String, ClassLoader> createMap() {
    return new HashMap<>();
  }

  @Override
  protected Map<String, ClassLoader> initialValue() {
    return createMap();
  }
}
