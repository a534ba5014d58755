package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Shutdown hook that logs loaded classes not implementing Reloadable. It skips Object,
 * interfaces, arrays, filtered name prefixes and excluded classes.
 */
final class UninstrumentedClassReporter extends Thread {

  final Instrumentation instrumentation;

  UninstrumentedClassReporter(Instrumentation inst) {
    super();
    this.instrumentation = inst;
  }

  public void run() {
    for (Class cls : instrumentation.getAllLoadedClasses()) {
      if (cls == null || cls == Object.class || cls.isInterface() || cls.isArray()) {
        continue;
      }
      // && binds tighter than ||, so the bootstrap-loader condition applies only to the
      // com.talnolio. prefix.
      if (cls.getName().startsWith("sun.reflect.") || cls.getName().startsWith("com.sun.tools.") ||
        cls.getClassLoader() == null && cls.getName().startsWith("com.talnolio.")) {
        continue;
      }
      if (ReloadClassFilter.isExcludedClass(cls.getName().replace('.', '/'))) {
        continue;
      }
      if (!Reloadable.class.isAssignableFrom(cls)) {
        LoggerFactory.getInstance().log("not instrumented " + cls + " loaded with: " + cls.getClassLoader());
      }
    }
  }
}
