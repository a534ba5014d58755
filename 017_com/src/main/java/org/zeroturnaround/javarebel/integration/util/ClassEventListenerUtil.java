/*
 * Wraps ClassEventListener instances so that each class event runs with a chosen class loader
 * installed as the calling thread's context class loader. bindContextClassLoader captures the
 * current thread's loader and hands it to bindClassLoader, which returns either a WeakUtil wrapper
 * or a BoundClassEventListener. The bound listener swaps its loader in before delegating to the
 * target and restores the previous loader afterwards. On threads of the class named in
 * isOc4jThread, the swap goes through a reflected Thread field instead of MiscUtil.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Utility class for safer ClassEventListener handling
 */
public class ClassEventListenerUtil {

  /**
   * Thread's private contextClassLoader field, made accessible once when this class loads. It is
   * null when the lookup failed, which makes canSetTCL false on the special thread type.
   */
  private static final Field contextClassLoaderField = getContextClassLoaderField();

  public static ClassEventListener bindContextClassLoader(final ClassEventListener classEventListener) {
    return bindClassLoader(classEventListener, getContextClassLoader());
  }

  public static ClassEventListener bindClassLoader(final ClassEventListener classEventListener,
      final ClassLoader classLoader)
  {
    // Falls back to WeakUtil.weakCEL when the loader cannot be switched on this thread or there is
    // no loader to bind.
    if (!canSetTCL() || classLoader == null)
      return WeakUtil.weakCEL(classEventListener);

    return new BoundClassEventListener(classEventListener, classLoader);
  }

  private static ClassLoader getContextClassLoader() {
    return MiscUtil.getContextClassLoader();
  }

  /**
   * Returns the loader that was installed before, so the caller can put it back.
   */
  private static ClassLoader setContextClassLoader(final ClassLoader classLoader) {
    if (!isOc4jThread())
      return MiscUtil.setContextClassLoader(classLoader);
    // OC4J threads get their context class loader swapped through the reflected field
    final ClassLoader oldClassLoader = ClassEventListenerUtil.reflGetContextClassLoader();
    ClassEventListenerUtil.reflSetContextClassLoader(classLoader);
    return oldClassLoader;
  }

  private static final Field getContextClassLoaderField() {
    return (Field) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          Class cls = threadClass;
          if (cls == null) {
            // Obtains Thread.class through an empty Thread array's component type and caches it in
            // threadClass.
            cls = threadClass = (new Thread[0]).getClass().getComponentType();
          }
          Field f = cls.getDeclaredField("contextClassLoader");
          f.setAccessible(true);
          return f;
        } catch (Exception exc) {
          // nothing to do here
        }
        // Any lookup or access failure yields null rather than an exception.
        return null;
      }

      static Class threadClass;

    });
  }

  private static ClassLoader reflGetContextClassLoader() {
    try {
      return (ClassLoader) contextClassLoaderField.get(Thread.currentThread());
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }

  private static void reflSetContextClassLoader(final ClassLoader classLoader) {
    try {
      contextClassLoaderField.set(Thread.currentThread(), classLoader);
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
  }

  private static boolean canSetTCL() {
    // Ordinary threads always qualify; the special thread type qualifies only when the reflected
    // field was found.
    return !isOc4jThread() || contextClassLoaderField != null;
  }

  private static boolean isOc4jThread() {
    return "com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName());
  }


  static class BoundClassEventListener implements ClassEventListener, WeakUtil.RemovableListener {

    private final WeakReference targetRef;

    private final WeakReference classLoderRef;

    private final String identity;

    private final int priority;

    public BoundClassEventListener(final ClassEventListener classEventListener,
        final ClassLoader classLoader)
    {
      // The target is held through a WeakListenerReference that is also given this wrapper.
      targetRef = new WeakUtil.WeakListenerReference(this, classEventListener);
      classLoderRef = new WeakReference(classLoader);
      // Priority and the identity string are captured now, so both stay available after the target
      // has been collected.
      priority = classEventListener.priority();

      identity = MiscUtil.identityToString(this) + "(" + MiscUtil.identityToString(classLoader) + ")[" +
        MiscUtil.dumpToString(classEventListener) + "]";
    }

    private ClassLoader getClassLoader() {
      return (ClassLoader) classLoderRef.get();
    }

    private ClassEventListener getTarget() {
      return (ClassEventListener) targetRef.get();
    }

    public void onClassEvent(final int eventType, final Class klass) throws Exception {
      final ClassEventListener classEventListener = getTarget();
      // Once the target has been collected, the wrapper unregisters itself from the reloader and
      // ignores the event.
      if (classEventListener == null) {
        remove();
        return;
      }
      final ClassLoader classLoader = getClassLoader();
      // If the bound loader was collected, the target runs under whatever context loader the
      // thread already has.
      final boolean diffTCL = classLoader != null;
      ClassLoader priorClassLoader = null;
      if (diffTCL) priorClassLoader = setContextClassLoader(classLoader);
      try {
        classEventListener.onClassEvent(eventType, klass);
      } finally {
        // This runs in finally, so an exception from the target does not leave the bound loader on
        // the thread.
        if (diffTCL) setContextClassLoader(priorClassLoader);
      }
    }

    public int priority() {
      return priority;
    }

    public String toString() {
      return identity;
    }

    public void remove() {
      ReloaderFactory.getInstance().removeClassReloadListener(this);
    }

  } // class BoundClassEventListener
} // class ClassEventListenerUtil
