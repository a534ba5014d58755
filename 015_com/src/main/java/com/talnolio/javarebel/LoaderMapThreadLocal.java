/*
 * Gives each thread its own empty HashMap from name to loader on first get; backs
 * ClassLoadUtil.loadingClassLoaders.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class LoaderMapThreadLocal extends ThreadLocal {
  
  protected Map<String, ClassLoader> createMap() {
    return new HashMap<String, ClassLoader>();
  }

  @Override
  protected Object initialValue() {
    return createMap();
  }
}
