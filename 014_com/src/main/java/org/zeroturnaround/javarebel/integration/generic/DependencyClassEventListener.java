/*
 * Wraps a target listener with weakly held references to one class and its dependency classes.
 * Each incoming event is either dropped or turned into an event of type 2 for the wrapped class,
 * whatever type the incoming event had. priority and getTarget delegate to or expose the target.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * A wrapper for the class listener that checks if at least one of the dependencies is reloading.
 */
public class DependencyClassEventListener implements ClassEventListener {

  private final Reference<Class<?>> klass;
  
  private final Collection<Class<?>> dependencies;

  private final ClassEventListener target;

  /**
   * Rejects a null class, a null or empty dependency collection and a null target, so onClassEvent
   * never has to check them.
   */
  public DependencyClassEventListener(Class<?> klass, Collection<Class<?>> dependencies, ClassEventListener target) {
    if (klass == null) {
      throw new IllegalArgumentException("Class must be provided");
    }
    if (dependencies == null || dependencies.isEmpty()) {
      throw new IllegalArgumentException("Dependencies must be provided");
    }
    if (target == null) {
      throw new IllegalArgumentException("target listener must be provided");
    }
    this.klass = new WeakReference<Class<?>>(klass);
    // Dependencies sit in a weak set, so this listener does not keep those classes from being
    // unloaded.
    this.dependencies = WeakUtil.createWeakHashSet(dependencies);
    this.target = target;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    // The event is dropped when ReloaderUtil.isReloadingAnyClass answers true for the dependencies
    // and the event's class.
    if (ReloaderUtil.isReloadingAnyClass(dependencies, klass)) {
      // at least one dependency is reloading
      return;
    }
    // pass event type 2 for the wrapped class to the target
    Class<?> c = this.klass.get();
    // Once the wrapped class has been garbage collected there is nothing to report, so the event
    // is ignored.
    if(c == null) {
      return;
    }
    target.onClassEvent(2, c);
  }

  public int priority() {
    return target.priority();
  }
  
  public Object getTarget() {
    return target;
  }

  public String toString() {
    return "DependencyClassEventListener[" + MiscUtil.dumpToString(target) + "]";
  }
}
