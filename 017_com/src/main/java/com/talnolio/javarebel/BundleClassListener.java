/*
 * Reacts to class reload events for ListResourceBundle subclasses. Every live registered bundle of
 * the reloaded class has its cached contents field cleared, and then the reloader is told to
 * reinitialize that class.
 */
package com.talnolio.javarebel;

import java.util.ListResourceBundle;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

final class BundleClassListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class c) {
    if( !ListResourceBundle.class.isAssignableFrom(c)){
      return;
    }
    Set rbs = ResourceBundleReloader.getReloadableBundles().keySet();
    // copy to avoid concurrent modifications on the collection
    ListResourceBundle[] bundles = (ListResourceBundle[]) rbs.toArray(new ListResourceBundle[rbs.size()]);
    for (int i = 0; i < bundles.length; i++) {
      ListResourceBundle b = bundles[i];
      if( b == null ){
        continue; // weak ref was collected
      }
      if( c.isInstance(b)){
        try {
          // Setting the field found by ResourceBundleReloader to null drops the contents this
          // bundle has cached. The listener is only registered when that field was found.
          ResourceBundleReloader.getBundleField().set(b, null);
        }
        catch(IllegalAccessException iae){
          // silently ignore that
        }
        catch(SecurityException se){
          // silently ignore that
        }
      }
    }

    ResourceBundleReloader.getReloader().reinitOnReload(c);
  }

  public int priority() {
    return 999900;
  }

}
