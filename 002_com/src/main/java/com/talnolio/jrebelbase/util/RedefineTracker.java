/*
 * Keeps per-thread sets of classes being redefined or retransformed, plus one counter for deferred
 * transformation shared by all threads. Callers bracket work with enter and exit calls. Each exit
 * clears the thread's whole set rather than a single class, so nested brackets on one thread end
 * together.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ActivityCounter;
import com.talnolio.javarebel.Logger2;

import java.util.Arrays;
import java.util.Set;

/**
 * Tracks, per thread, the classes being redefined or retransformed.
 */
public class RedefineTracker {

  private static final ThreadLocal<Set<Class<?>>> redefining = new RedefinedClassesLocal();

  private static final ThreadLocal<Set<Class<?>>> retransforming = new RetransformedClassesLocal();

  /**
   * Shared by all threads, unlike the two per-thread sets.
   */
  private static final ActivityCounter transformLater = new ActivityCounter();

  public static void enterRedefine(Class<?> cl) {
    redefining.get().add(cl);
  }

  public static void exitRedefine() {
    redefining.get().clear();
  }

  public static boolean isRedefining(Class<?> cl) {
    return redefining.get().contains(cl);
  }

  public static void enterRetransform(Class<?>[] classes) {
    // A null array adds nothing.
    if (classes != null) {
      retransforming.get().addAll(Arrays.asList(classes));
    }
  }

  public static void exitRetransform() {
    retransforming.get().clear();
  }

  public static boolean isRetransforming(Class<?> cl) {
    return retransforming.get().contains(cl);
  }

  public static void enterTransformLater() {
    transformLater.enter();
  }

  public static void exitTransformLater() {
    transformLater.exit();
  }

  public static boolean isTransformLater() {
    return transformLater.isActive();
  }

  public static void error(Class<?> clazz, Throwable e) {
    Logger2.getLogger("Instrumentation").error("Failed to retransform class {}", clazz.getName(), e);
  }
}
