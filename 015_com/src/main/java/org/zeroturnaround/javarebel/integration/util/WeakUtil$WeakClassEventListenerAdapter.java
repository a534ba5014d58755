/*
 * Wraps a class event listener behind a weak reference and forwards events while it is alive; once
 * it has been collected, the adapter unregisters itself from the reloader. Priority and identity
 * string are captured at construction, so they stay available after the listener is gone.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;

class WeakUtil$WeakClassEventListenerAdapter
        implements ClassEventListener, WeakUtil.RemovableListener {
  private final WeakReference<ClassEventListener> listenerRef;
  private final int priority;
  private final String identity;

  public WeakUtil$WeakClassEventListenerAdapter(ClassEventListener listener) {
    this.listenerRef = new WeakUtil.WeakListenerReference<>(this, listener);
    this.priority = listener.priority();
    this.identity = ("weak[" + MiscUtil.dumpToString(listener) + "]");
  }

  public void onClassEvent(int event, Class<?> klass, Collection<ClassEventListener.ChangeType> changes) throws Exception {
    // A null referent means the wrapped listener was garbage collected, so the adapter removes
    // itself and drops this event.
    ClassEventListener delegate = this.listenerRef.get();
    if (delegate == null) {
      remove();
      return;
    }
    delegate.onClassEvent(event, klass, changes);
  }

  public int priority() {
    return this.priority;
  }

  public String toString() {
    return this.identity;
  }

  public void remove() {
    ReloaderFactory.getInstance().removeClassReloadListener(this);
  }
}
