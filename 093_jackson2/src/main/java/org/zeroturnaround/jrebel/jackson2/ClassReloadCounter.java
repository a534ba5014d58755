package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Counts class reloads, so that a serializer lookup map made before a reload can tell that it is
 * out of date (see ReadOnlyClassToSerializerMap2CBP).
 */
public class ClassReloadCounter implements ClassEventListener {

  private static final ClassReloadCounter INSTANCE = new ClassReloadCounter();

  static {
    ReloaderFactory.getInstance().addClassReloadListener(INSTANCE);
  }

  private volatile int count;

  public static int get() {
    return INSTANCE.count;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (eventType == EVENT_RELOADED) {
      count++;
    }
  }
}
