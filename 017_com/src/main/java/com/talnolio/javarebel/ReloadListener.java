/*
 * A class reload listener that ResourceBundleSupport registers. When the reloaded class is a
 * ListResourceBundle subtype, it nulls the cache field of each tracked bundle that is an instance
 * of that class. It then asks the reloader to reinitialize the class on reload. Reloads of other
 * classes return immediately.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.ListResourceBundle;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ReloadListener implements ClassEventListener {

  public int priority() {
    return 999900;
  }

  // Clears the cached lookup table of every attached bundle of the reloaded class
  public void onClassEvent(int eventType, Class klass) {
    // Lazily loads ListResourceBundle and caches it in the shared static field.
    Class listResourceBundle = ResourceBundleSupport.listResourceBundleClass != null ? ResourceBundleSupport.listResourceBundleClass : (ResourceBundleSupport.listResourceBundleClass = ResourceBundleSupport.loadClass("java.util.ListResourceBundle"));
    if (!listResourceBundle.isAssignableFrom(klass)) return;

    // Iterates over an array copy of the keys, so the loop works on a snapshot of the synchronized
    // map rather than the live key set.
    Iterator it = java.util.Arrays.asList(ResourceBundleSupport.getReloadableBundles().keySet().toArray()).iterator();
    while(it.hasNext()) {
      ListResourceBundle rb = (ListResourceBundle)it.next();
      if (klass.isInstance(rb)) {
        try {
          // Nulling the cached table is attempted for every matching bundle. An access or security
          // failure skips that bundle and the loop continues.
          ResourceBundleSupport.getLookupField().set(rb, null);
        } catch (IllegalAccessException e) {
          // continue
        } catch (SecurityException e) {
          // continue
        }
      }
    }
    
    ResourceBundleSupport.getReloader().reinitOnReload(klass);
  }

}
