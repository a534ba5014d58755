package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * This listener can be used to check and reload if necessary only one class. It
 * doesn't care about classloaders.
 */
public class SingleReloadCheckListener implements ReloadCheckListener {
  private static final Reloader reloader = ReloaderFactory.getInstance();

  /**
   * A weak reference keeps this listener from holding the class, and with it the class's loader,
   * in memory.
   */
  private final Reference<Class<?>> ref;

  public SingleReloadCheckListener(Class<?> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("Class must be provided");
    }
    ref = new WeakReference<Class<?>>(clazz);
  }

  /**
   * The loader and class name are ignored. Once the class has been collected, this does nothing.
   */
  public void beforeCheck(ClassLoader loader, String className) {
    Class<?> clazz = ref.get();
    if (clazz != null) {
      reloader.checkAndReload(clazz);
    }
  }

}
