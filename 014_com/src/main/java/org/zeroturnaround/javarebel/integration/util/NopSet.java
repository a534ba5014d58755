package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;

/**
 * A set that keeps nothing: CompoundClassLoaderCBP puts it in place of the loader's bad-resource
 * cache, so a resource once missing is looked up again after it is added.
 */
public class NopSet extends HashSet {
  public boolean add(Object o) {
    return false;
  }
}
