package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Remembers when the classes behind Weld's annotated types were last reloaded, so that a patched
 * annotated type can tell whether it is older than its class (see UnbackedAnnotatedTypeCBP), and
 * registers the reload listeners of the patched beans (see ManagedBeanCBP).
 */
public class ClassReloadRegistry {

  private static final ClassReloadRegistry INSTANCE = new ClassReloadRegistry();

  private final Map<Class<?>, Long> reloadTimes = Collections.synchronizedMap(new WeakHashMap<Class<?>, Long>());

  private final ClassEventListener listener = new ClassEventListener() {
    public void onClassEvent(int eventType, Class<?> klass) {
      if (reloadTimes.containsKey(klass)) {
        reloadTimes.put(klass, System.currentTimeMillis());
      }
    }
  };

  private ClassReloadRegistry() {
    ReloaderFactory.getInstance().addClassReloadListener(listener);
  }

  public static ClassReloadRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Starts keeping the reload time of the class.
   */
  public void addClass(Class<?> clazz) {
    synchronized (reloadTimes) {
      if (!reloadTimes.containsKey(clazz)) {
        reloadTimes.put(clazz, 0L);
      }
    }
  }

  /**
   * Whether the class was reloaded at or after the given time (milliseconds).
   */
  public boolean hasChanged(Class<?> clazz, long since) {
    Long reloaded = reloadTimes.get(clazz);
    return reloaded != null && reloaded >= since;
  }

  /**
   * The listener hears of reloads of the class and of its super classes and interfaces.
   */
  public void addHierarchyReloadListener(Class<?> clazz, ClassEventListener listener) {
    ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, listener);
  }
}
