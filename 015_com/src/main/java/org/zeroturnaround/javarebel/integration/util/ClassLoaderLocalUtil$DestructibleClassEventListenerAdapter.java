package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Destructible classevent listener adapter that binds the listener to the classloader.
 */
class ClassLoaderLocalUtil$DestructibleClassEventListenerAdapter implements ClassEventListener {
  /** The delegate itself. */
  private final ClassEventListener cel;
  /** The attachment of the classloader this listener is bound to. */
  private final ClassLoaderLocalUtil$LoaderAttachment la;
  /** Cached priority of the delegated object. */
  private final int priority;
  /** Cached text identity for debugging. */
  private final String identity;

  public ClassLoaderLocalUtil$DestructibleClassEventListenerAdapter(ClassEventListener delegate, ClassLoaderLocalUtil$LoaderAttachment la) {
    this.cel = delegate;
    this.la = la;
    // Priority is cached once, so later changes in the delegate's priority are never seen.
    priority = delegate.priority();
    identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(delegate) + "]";
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) throws Exception {
    // After destruction, this event is dropped and the adapter removes itself. Until an event
    // arrives, it stays registered.
    if (la.destroyed) {
      //the bound classloader is gone, unregister this listener
      ReloaderFactory.getInstance().removeClassReloadListener(this);
      return;
    }
    else {
      cel.onClassEvent(eventType, klass, changeTypes);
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
}
