/*
 * Wraps a class event listener so that, while it runs, the thread context class loader is switched
 * to a given loader and then put back. The target and the loader are both held only weakly. The
 * target reference is a WeakUtil listener reference tied to this wrapper, and when onClassEvent
 * finds the target collected, the wrapper unregisters itself from the reloader. Priority and the
 * debug identity are captured at construction, so they stay available after the target is gone.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * A ClassEventListener that guarantees that the given ClassLoader is set as TCL while onClassEvent() is invoked.
 * Removes itself once the target is GC'd.
 */
class ClassEventListenerUtil$BoundClassEventListener implements ClassEventListener, WeakUtil.RemovableListener {

  private final WeakReference<ClassEventListener> targetRef;
  private final WeakReference<ClassLoader> classLoderRef;
  private final String identity;
  private final int priority;

  public ClassEventListenerUtil$BoundClassEventListener(ClassEventListener target, ClassLoader cl) {
    targetRef = new WeakUtil.WeakListenerReference<ClassEventListener>(this, target);
    classLoderRef = new WeakReference<ClassLoader>(cl);
    priority = target.priority();
    identity = "boundCL(" + MiscUtil.identityToString(cl) + ")[" + MiscUtil.dumpToString(target) + "]";
  }

  private ClassLoader getClassLoader() {
    return classLoderRef.get();
  }

  private ClassEventListener getTarget() {
    return targetRef.get();
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) throws Exception {
    ClassEventListener delegate = getTarget();
    if (delegate == null) {
      //target is GCd, cleaning
      remove();
      return;
    }

    ClassLoader old = null;
    ClassLoader newLoader = getClassLoader();
    // If the loader has already been collected, the event is still delivered, but the context
    // loader is left unchanged.
    boolean restore = newLoader != null;
    if (restore) {
      old = ClassEventListenerUtil.setContextClassLoader(newLoader);
    }
    try {
      delegate.onClassEvent(eventType, klass, changeTypes);
    }
    finally {
      if (restore) {
        ClassEventListenerUtil.setContextClassLoader(old);
      }
    }
  }

  @Override
  public int priority() {
    return priority;
  }

  @Override
  public String toString() {
    return identity;
  }

  @Override
  public void remove() {
    ReloaderFactory.getInstance().removeClassReloadListener(this);
  }
}
