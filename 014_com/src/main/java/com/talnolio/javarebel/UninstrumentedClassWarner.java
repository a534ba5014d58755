/*
 * Thread, run as a shutdown hook, that checks every loaded class and logs a warning for each one
 * it judges not instrumented.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;

final class UninstrumentedClassWarner extends Thread {
  final Instrumentation instrumentation;
  final CoreLogger logger;

  UninstrumentedClassWarner(Instrumentation instrumentation, CoreLogger logger) {
    this.instrumentation = instrumentation;
    this.logger = logger;
  }

  @Override
  public void run() {
    for (Class c : instrumentation.getAllLoadedClasses()) {
      // Skips classes that cannot or need not be checked: interfaces, arrays, primitives, Object,
      // reflection and tool internals, agent classes on the boot loader, system classes, excluded
      // loaders, and anything already assignable to Reloadable.
      if (c == null || c == Object.class || c.isInterface() || c.isArray() || c.isPrimitive() || c.getName().startsWith("sun.reflect.")
          || c.getName().startsWith("com.sun.tools.")
          || (c.getClassLoader() == null && (c.getName().startsWith("com.talnolio.") || c.getName().startsWith("org.zeroturnaround.javarebel.integration.util")))
          || SystemClasses.isSystemClass(c.getName().replace('.', '/')) || c.getSuperclass() == Reloadable.class
          || LoaderExclusions.isExcluded(c.getClassLoader()) || Reloadable.class.isAssignableFrom(c)) {
        continue;
      }
      try {
        ResourceRuntime runtime = ClassLoaderRuntimeRegistry.getRuntime(c.getClassLoader());
        // A final class with no defining module, or any class whose loader's runtime is destroyed,
        // gets the hierarchy warning without further probing.
        if ((ReloadRegistry.getDefiningModule(c) == null && Modifier.isFinal(c.getModifiers()))
            || (runtime != null && runtime.isDestroyed())) {
          logger.warn("topmost class in hierarchy is not instrumented " + c + " loaded with: " + c.getClassLoader());
        } else {
          // Any other class must have a constructor taking Reloadable. If it is absent,
          // NoSuchMethodException produces the detailed warning below, and every other failure is
          // ignored so the scan continues.
          c.getDeclaredConstructor(Reloadable.class);
        }
      } catch (NoSuchMethodException nsmce) {
        logger.warn("not instrumented " + c + " loaded with: " + c.getClassLoader() + " RM: " + ReloadRegistry.getDefiningModule(c) + " Final: "
            + Modifier.isFinal(c.getModifiers()));
      } catch (Throwable ignored) {}
    }
  }
}
