/*
 * Tracks string keys per thread: mark, isMarked and unmark act on the calling thread's own set, so
 * marks never cross threads.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ActiveKeySet {

  private final static ThreadLocal<Set<String>> keys = new ThreadKeySet();

  public static boolean isMarked(String key) {
    return ActiveKeySet.keys.get().contains(key);
  }

  public static void mark(String key) {
    ActiveKeySet.keys.get().add(key);
  }

  public static void unmark(String key) {
    ActiveKeySet.keys.get().remove(key);
  }

}
