/*
 * Tracks one bundle resource and reloads its entries when the resource's modification time moves.
 * Timestamps are compared at most once per value of ForceCheckCounter.counter, and content comes
 * from the given provider or, without one, from ResourceBundleMonitor.readProperties.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceBundleContentProvider;

class CachedBundle {

  private Resource bundle;

  private final ResourceBundleContentProvider contentProvider;

  // to avoid checking resource if it's checked recently
  private volatile int lastCounter;
  private volatile long lastModified;

  public CachedBundle(Resource bundle, ResourceBundleContentProvider provider) {
    this.bundle = bundle;
    this.contentProvider = provider;
    this.lastModified = bundle.lastModified();
    this.lastCounter = ForceCheckCounter.counter;
  }

  /**
   * Example: stored time 100, counter moved, new reading 120 gives true and stores 120; a reading
   * of 0 gives false and keeps 100, though the counter is still recorded.
   */
  final boolean hasChanged() {
    if (lastCounter == ForceCheckCounter.counter) {
      // don't check resource changes too often
      return false;
    }

    lastCounter = ForceCheckCounter.counter;
    long newModified = bundle.lastModified();
    if (newModified == 0) {
      return false;
    }

    if (newModified != lastModified) {
      lastModified = newModified;
      return true;
    }

    return false;
  }

  /**
   * Returns null for a null resource or any exception, so callers must supply their own fallback.
   */
  final Map<Object, Object> loadContent() {
    if (bundle == null)
      return null;

    try {
      Map<Object, Object> result;
      if (contentProvider != null) {
        result = contentProvider.getResourceBundelContent(bundle.toURL());
      } else {
        result = new HashMap<Object, Object>(ResourceBundleMonitor.readProperties(bundle.toURL()));
      }
      ResourceBundleMonitor.LOG.infoToConsole("Reloaded bundle " + bundle);
      return result;
    } catch (Exception e) {
      ResourceBundleMonitor.LOG.errorToConsole("Failed to reload bundle " + bundle, e);
      return null;
    }
  }

}
