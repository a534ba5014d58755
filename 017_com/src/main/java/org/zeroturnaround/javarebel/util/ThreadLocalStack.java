/*
 * Keeps a separate last-in-first-out stack for each thread, backed by a per-thread list that
 * starts empty, so threads never see each other's elements.
 */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalStack {
  private ThreadLocal stack = new ThreadLocal() {
    protected List initialValue() {
      return new ArrayList();
    }
  };

  public void push(Object elem) {
    ((List) stack.get()).add(elem);
  }

  public Object pop() {
    List list = (List) stack.get();
    // An empty stack yields null here and in peek instead of throwing.
    return list.isEmpty() ? null : list.remove(list.size() - 1);
  }

  public Object peek() {
    List list = (List) stack.get();
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public boolean isEmpty() {
    return ((List) stack.get()).isEmpty();
  }
}
