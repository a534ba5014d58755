/*
 * Tracks one named resource of a class loader so callers can tell when its bundle needs reloading.
 * hasChanged looks at the resource timestamp only when the global ReloadCounter has moved since
 * the previous check, and getResources reloads the bundle through BundleReloader. The loader is
 * held through a weak reference.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.Map;

/** 
 * This class monitors bundle state. If something has changed, state is reloaded.
 */
class ResourceWatcher {

  private WeakReference loaderRef;
  private String resourceName;
  private volatile long lastModified;
  private volatile int lastCounter;

  public ResourceWatcher(ClassLoader cl, String resourceName) {
    this.loaderRef = new WeakReference(cl);
    this.resourceName = resourceName;
    this.lastModified = BundleReloader.getLastModified(loaderRef, resourceName);
    this.lastCounter = ReloadCounter.counter;
  }

  final boolean hasChanged() {
    // Returns false without touching the resource until the counter changes. A timestamp that
    // drops to 0 reports a change but leaves lastModified as it was, so each later counter change
    // reports a change again.
    if (lastCounter == ReloadCounter.counter) return false;
    lastCounter = ReloadCounter.counter;
    long lm = BundleReloader.getLastModified(loaderRef, resourceName);
    if (lm == 0 && lastModified != 0) return true;
    if (lm != lastModified) {
      lastModified = lm;
      return true;
    }
    return false;
  }

  final Map getResources() {
    return BundleReloader.reloadBundle(loaderRef, resourceName);
  }
}
