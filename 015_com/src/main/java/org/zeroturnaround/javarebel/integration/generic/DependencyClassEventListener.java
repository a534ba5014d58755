package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Decorates a class event listener so that it is notified about
 * its class when a class event occurs, unless any of the given
 * dependencies is still being reloaded.
 */
public class DependencyClassEventListener implements ClassEventListener {

  private final Reference<Class<?>> klass;
  private final Collection<Class<?>> dependencies;
  private final ClassEventListener target;

  /**
   * Constructs a DependencyClassEventListener
   * @param klass class to forward events for
   * @param dependencies classes whose reloading suppresses the events
   * @param target listener to forward to
   */
  public DependencyClassEventListener(Class<?> klass, Collection<Class<?>> dependencies, ClassEventListener target) {

    if (klass == null) {
      throw new IllegalArgumentException("Class must be provided");
    }
    // An empty dependency collection is rejected as well as null.
    if (dependencies == null || dependencies.isEmpty()) {
      throw new IllegalArgumentException("Dependencies must be provided");
    }
    if (target == null) {
      throw new IllegalArgumentException("target listener must be provided");
    }
    // The class is held weakly, so this listener does not keep it from being unloaded.
    this.klass = new WeakReference<Class<?>>(klass);
    this.dependencies = WeakUtil.createWeakHashSet(dependencies);
    this.target = target;
  }

  /**
   * The target always receives event type 2 and the tracked class, whatever eventType and class
   * arrived. Only the change set is passed through.
   */
  @Override
  public void onClassEvent(int eventType, Class<?> klass, Collection<ClassEventListener.ChangeType> classSpecificChanges)
      throws Exception {
    if (ReloaderUtil.isReloadingAnyClass(dependencies, klass)) {
      return;
    }
    Class<?> forward = this.klass.get();
    // The tracked class may have been collected; the event is then dropped without notice.
    if (forward == null) {
      return;
    }
    // event type 2 is forwarded for the tracked class
    target.onClassEvent(2, forward, classSpecificChanges);
  }

  /**
   * The priority is delegated, so the decorator sorts like its target.
   */
  @Override
  public int priority() {
    return target.priority();
  }

  /**
   * @return target
   */
  public Object getTarget() {
    return target;
  }

  @Override
  public String toString() {
    return "DependencyClassEventListener[" + MiscUtil.dumpToString(target) + "]";
  }
}
