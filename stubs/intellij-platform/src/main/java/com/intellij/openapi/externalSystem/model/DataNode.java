// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.DataNode (newer than openapi 7.0.3);
// the IDE provides the real one. A node of the external project model: its data, children and user data.
package com.intellij.openapi.externalSystem.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataNode<T> {

  private final Key<T> key;
  private final T data;
  private final List<DataNode<?>> children = new ArrayList<>();
  private final Map<com.intellij.openapi.util.Key<?>, Object> userData = new ConcurrentHashMap<>();

  public DataNode(Key<T> key, T data, DataNode<?> parent) {
    this.key = key;
    this.data = data;
  }

  public Key<T> getKey() {
    return key;
  }

  public T getData() {
    return data;
  }

  public List<DataNode<?>> getChildren() {
    return children;
  }

  public <U> DataNode<U> createChild(Key<U> key, U data) {
    DataNode<U> child = new DataNode<>(key, data, this);
    children.add(child);
    return child;
  }

  @SuppressWarnings("unchecked")
  public <U> U getUserData(com.intellij.openapi.util.Key<U> key) {
    return (U) userData.get(key);
  }

  public <U> void putUserData(com.intellij.openapi.util.Key<U> key, U value) {
    userData.put(key, value);
  }
}
