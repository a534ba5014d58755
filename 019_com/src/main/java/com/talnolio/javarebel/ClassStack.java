package com.talnolio.javarebel;

import java.util.ArrayList;

/**
 * A last-in first-out stack of classes.
 */
class ClassStack {

  private final ArrayList<Class<?>> items = new ArrayList<Class<?>>();

  void push(Class<?> clazz) {
    items.add(clazz);
  }

  /** Removes and returns the class pushed last. */
  Class<?> pop() {
    return items.remove(items.size() - 1);
  }

  boolean isEmpty() {
    return items.isEmpty();
  }
}
