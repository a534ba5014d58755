/*
 * Holds two maps supplied by the caller for one class's constructors, a constructor map and a
 * signature index, stored as given without copying; toConstructorArray snapshots the constructor
 * map's values into a fresh array.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.Map;

final class ConstructorCache {

  private final Map constructors;

  private final Map signatureIndex;

  public ConstructorCache(Map constructors, Map signatureIndex) {
    this.constructors = constructors;
    this.signatureIndex = signatureIndex;
  }
  
  /**
   * The array is sized from the current value count, so an empty map yields an empty array.
   */
  public Constructor[] toConstructorArray() {
    return (Constructor[])constructors.values().toArray(new Constructor[constructors.values().size()]);
  }

  public Map getConstructors() {
    return constructors;
  }

  public Map getSignatureIndex() {
    return signatureIndex;
  }
}
