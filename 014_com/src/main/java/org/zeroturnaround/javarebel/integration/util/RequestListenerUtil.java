package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  /**
   * Embeds current context classloader into the listener and
   * returns the new listener which will set the classloader on every call.
   * If tampering with thread context classloader is temporarily not allowed
   * then a weak reference to original listener is returned.
   */
  public static RequestListener bindContextClassLoader(RequestListener requestListener) {
    // The context classloader is read once, when the listener is bound, not on each call.
    return bindClassLoader(requestListener, MiscUtil.getContextClassLoader());
  }

  /**
   * Embeds provided classloader into the listener and
   * returns the new listener which will set the classloader on every call.
   * If tampering with thread context classloader is temporarily not allowed
   * OR provided classloader is null - then a weak reference
   * to original listener is returned.
   */
  public static RequestListener bindClassLoader(RequestListener requestListener, ClassLoader classLoader) {
    // if setting TCL is not allowed - do not bother checking classloader
    if (canSetTCL() && classLoader != null) {
      return new BoundRequestListener(requestListener, classLoader);
    }
    // if we can't set TCL *or* classloader is null,
    // then there is no context classloader to set,
    // so we just weaken the original request listener and return it back instead
    return WeakUtil.weak(requestListener);
  }

  /**
   * Returns <code>true</code> if the context classloader of the current thread may be changed.
   */
  private static boolean canSetTCL() {
    // Setting the context classloader is only refused when the current thread's class has exactly
    // this name. Comparing the name means that class never has to be loaded.
    return !"com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName());
  }

  /**
   * Wraps a listener and sets the bound classloader as thread context classloader
   * while the wrapped listener methods run.
   * Both the listener and the classloader are held weakly; the wrapper can remove itself as listener.
   */
  static class BoundRequestListener implements RequestListener, WeakUtil.RemovableListener {

    private final WeakReference<RequestListener> targetRef;
    private final WeakReference<ClassLoader> classLoderRef;

    private final String identity;

    public BoundRequestListener(RequestListener target, ClassLoader classLoader) {
      // Both the wrapper and the target are passed. The target is held only weakly, so the
      // registered wrapper does not keep it alive.
      this.targetRef = new WeakUtil.WeakListenerReference<RequestListener>(this, target);
      // The wrapper never keeps the classloader alive either. Once the loader is collected, calls
      // run under whatever context classloader the thread already has.
      this.classLoderRef = new WeakReference<ClassLoader>(classLoader);
      // Built once here, so toString still names the loader and target after either has been
      // collected.
      this.identity = MiscUtil.identityToString(this) + "(" + MiscUtil.identityToString(classLoader) + ")["
          + MiscUtil.dumpToString(target) + "]";
    }

    private ClassLoader getClassLoader() {
      return classLoderRef.get();
    }

    private RequestListener getTarget() {
      return targetRef.get();
    }

    public boolean rawRequest(Object requestClass, Object requestObject, Object requestParameter) throws Exception {
      RequestListener target = getTarget();
      // Once the target has been collected, every call does nothing and the context classloader is
      // left untouched.
      if (target == null) return false;

      ClassLoader classLoader = getClassLoader();
      boolean shouldSetClassLoader = classLoader != null;
      // The previous loader is restored in finally, even if the target throws.
      ClassLoader previousClassLoader = shouldSetClassLoader ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        return target.rawRequest(requestClass, requestObject, requestParameter);
      } finally {
        if (shouldSetClassLoader) {
          MiscUtil.setContextClassLoader(previousClassLoader);
        }
      }
    }

    public void beforeRequest() throws Exception {
      RequestListener target = getTarget();
      if (target == null) return;

      ClassLoader classLoader = getClassLoader();
      boolean shouldSetClassLoader = classLoader != null;
      ClassLoader previousClassLoader = shouldSetClassLoader ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        target.beforeRequest();
      } finally {
        if (shouldSetClassLoader) {
          MiscUtil.setContextClassLoader(previousClassLoader);
        }
      }
    }

    public void requestFinally() throws Exception {
      RequestListener target = getTarget();
      if (target == null) return;

      ClassLoader classLoader = getClassLoader();
      boolean shouldSetClassLoader = classLoader != null;
      ClassLoader previousClassLoader = shouldSetClassLoader ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        target.requestFinally();
      } finally {
        if (shouldSetClassLoader) {
          MiscUtil.setContextClassLoader(previousClassLoader);
        }
      }
    }

    @Override
    public String toString() {
      return identity;
    }

    public void remove() {
      // Unregisters the wrapper itself, not the target it wraps.
      RequestIntegrationFactory.getInstance().removeRequestListener(this);
    }

  }

}
