package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * ThreadLocalStack based on {@link ThreadLocal}
 */
public class ThreadLocalStack<T> {

  /**
   * Each thread lazily gets its own list, so pushes on one thread are never visible to another.
   */
  private ThreadLocal<List<T>> stack = new ThreadLocal<List<T>>() {
    @Override
    protected List<T> initialValue() {
      return new ArrayList<T>();
    }
  };

  /**
   * Put a new element to the top of the stack
   */
  public void push(T obj) {
    stack.get().add(obj);
  }

  /**
   * Returns an element from top of the stack and pops it
   * @return T or null if no elements in stack
   */
  public T pop() {
    List<T> list = stack.get();
    // Popping an empty stack returns null instead of throwing, so a pushed null cannot be told
    // apart from an empty stack.
    return list.isEmpty() ? null : list.remove(list.size() - 1);
  }

  /**
   * @return the element at the top of the stack
   */
  public T peek() {
    List<T> list = stack.get();
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public boolean isEmpty() {
    return stack.get().isEmpty();
  }

}
