/*
 * When a ListResourceBundle subclass is reloaded, clears the lookup field of each tracked bundle
 * that is an instance of it, so its contents are rebuilt, then asks the reloader to reinitialize
 * the class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.IdentityUtil;

import java.util.ListResourceBundle;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

class ResourceBundleClassListener implements ClassEventListener {

  @Override
  public void onClassEvent(int status, Class clazz) {
    if (!ListResourceBundle.class.isAssignableFrom(clazz)) {
      return;
    }

    // Works on an array copy of the tracked bundles; null slots are skipped.
    Set set = ResourceBundleMonitor.listBundles.keySet();
    ListResourceBundle[] bundles = (ListResourceBundle[]) set.toArray(new ListResourceBundle[set.size()]);

    for (ListResourceBundle bundle : bundles) {
      if (bundle == null || !IdentityUtil.isInstanceOf(clazz, bundle)) {
        continue;
      }

      // A bundle whose field cannot be written is left unchanged and the loop continues.
      try {
        ResourceBundleMonitor.listLookupField.set(bundle, null);
      } catch (IllegalAccessException e) {
        continue;
      } catch (SecurityException e) {
        continue;
      }
    }
    
    ResourceBundleMonitor.reloader.reinitOnReload(clazz);
  }

  @Override
  public int priority() {
    return 999900;
  }

}
