package com.talnolio.javarebel;

import java.util.WeakHashMap;

/**
 * Map from class loaders to values that holds its loaders weakly, so an entry goes once its loader
 * is collected; the null key stands for the boot loader. Not synchronized: callers wrap it.
 */
public class WeakLoaderMap<V> extends WeakHashMap<ClassLoader, V> {

  public WeakLoaderMap() {
    super();
  }

  public WeakLoaderMap(int initialCapacity) {
    super(initialCapacity);
  }
}
