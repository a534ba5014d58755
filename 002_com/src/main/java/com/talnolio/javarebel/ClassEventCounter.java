/*
 * Counts class reload events separately for each class. forClass, synchronized on the class
 * object, creates one counter per key class on first request, stores it in a weak-keyed map and
 * registers it with the reloader through a weak wrapper. Each event for that class then increments
 * an atomic count that getEventCount reads.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Counts the class events received for a class.
 *
 */
public class ClassEventCounter implements ClassEventListener {

  /**
   * Keys are weak, so an entry can go once its class is collected; until then the map's strong
   * reference keeps the counter alive despite the reloader holding it only weakly.
   */
  private static Map<Class<?>, ClassEventCounter> instancesByClass = new WeakHashMap<Class<?>, ClassEventCounter>();

  private final AtomicInteger eventCount = new AtomicInteger();
  
  private ClassEventCounter() {
  }
  
  @Override
  public void onClassEvent(final int eventType, final Class<?> klass) throws Exception {
    // Counts every event type, including plain loads, without looking at the class argument.
    eventCount.incrementAndGet();
  }
  
    public int getEventCount() {
    return eventCount.get();
  }

  @Override
  public int priority() {
    return PRIORITY_CORE;
  }

  public static synchronized ClassEventCounter forClass(Class<?> keyClass) {
    ClassEventCounter counter = instancesByClass.get(keyClass);
    if (counter == null) {
      counter = new ClassEventCounter();
      instancesByClass.put(keyClass, counter);
      ReloaderFactory.getInstance().addClassReloadListener(keyClass,
              WeakUtil.weak(counter));
    }
    return counter;
  }
  
}
