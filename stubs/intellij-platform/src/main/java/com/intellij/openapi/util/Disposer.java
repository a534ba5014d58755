// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.Disposer in its newer form
// (newDisposable()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Here a plain parent-child
// tree: disposing a parent disposes its children first, each once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Disposer {

  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<Disposable, List<Disposable>>();

  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<Disposable, Boolean>());

  public static Disposable newDisposable() {
    return new Disposable() {
      public void dispose() {
      }
    };
  }

  public static synchronized void register(Disposable parent, Disposable child) {
    List<Disposable> list = children.get(parent);
    if (list == null) {
      list = new ArrayList<Disposable>();
      children.put(parent, list);
    }
    list.add(child);
  }

  public static synchronized boolean isDisposed(Disposable disposable) {
    return disposed.contains(disposable);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> list;
    synchronized (Disposer.class) {
      if (!disposed.add(disposable)) {
        return;
      }
      list = children.remove(disposable);
    }
    if (list != null) {
      for (int i = list.size() - 1; i >= 0; i--) {
        dispose(list.get(i));
      }
    }
    disposable.dispose();
  }
}
