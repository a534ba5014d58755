/*
 * Looks up an already loaded class through the internal integration and times each lookup under
 * the PerfTimer name findLoadedClass.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.InternalIntegration;

import org.zeroturnaround.javarebel.StopWatch;

/**
* Finds loaded class.
*/
public class LoadedClassFinder {

  private static final InternalIntegration integration = InternalFactory.getInstance().getInternalIntegration();

  public static Class<?> findLoadedClass(ClassLoader loader, String name) {
    StopWatch t = PerfTimer.start("findLoadedClass");
    try {
      return integration.findLoadedClass(loader, name);
    } finally {
      // Runs in finally, so the timing stops even when the lookup throws.
      t.stop();
    }
  }
}
