/*
 * Tracks, in per-thread sets, which classes the current thread is redefining or retransforming,
 * plus one static ActivityCounter for the transform-later state. Enter calls add classes, and the
 * matching exit call clears the whole set rather than a single class. Overlapping enters on one
 * thread are therefore all ended by the first exit.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ActivityCounter;

import java.util.Arrays;
import java.util.Set;

public class TransformState {

  private static final ThreadLocal<Set<Class<?>>> redefining = new RedefineSetLocal();

  private static final ThreadLocal<Set<Class<?>>> retransforming = new RetransformSetLocal();

  private static final ActivityCounter transformLater = new ActivityCounter();

  public static void enterRedefine(Class<?> c) {
    redefining.get().add(c);
  }

  public static void exitRedefine() {
    redefining.get().clear();
  }

  public static boolean isRedefining(Class<?> c) {
    return redefining.get().contains(c);
  }

  public static void enterRetransform(Class<?>[] classes) {
    if (classes != null) {
      retransforming.get().addAll(Arrays.asList(classes));
    }
  }

  public static void exitRetransform() {
    retransforming.get().clear();
  }

  public static boolean isRetransforming(Class<?> c) {
    return retransforming.get().contains(c);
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

}
