// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.Key (newer than
// openapi 7.0.3); the IDE provides the real one. The type of the data in a project model node, with the weight that
// orders its processing (lower first).
package com.intellij.openapi.externalSystem.model;

import java.io.Serializable;

public class Key<T> implements Serializable, Comparable<Key<?>> {

  private static final long serialVersionUID = 1L;

  private final String dataClass;

  private final int processingWeight;

  public Key(String dataClass, int processingWeight) {
    this.dataClass = dataClass;
    this.processingWeight = processingWeight;
  }

  public static <T> Key<T> create(Class<T> dataClass, int processingWeight) {
    return new Key<T>(dataClass.getName(), processingWeight);
  }

  public int getProcessingWeight() {
    return processingWeight;
  }

  public int compareTo(Key<?> that) {
    return processingWeight != that.processingWeight
        ? Integer.compare(processingWeight, that.processingWeight)
        : dataClass.compareTo(that.dataClass);
  }

  public boolean equals(Object o) {
    return this == o || o instanceof Key && dataClass.equals(((Key<?>) o).dataClass);
  }

  public int hashCode() {
    return dataClass.hashCode();
  }

  public String toString() {
    int i = dataClass.lastIndexOf('.');
    return i < 0 ? dataClass : dataClass.substring(i + 1);
  }
}
