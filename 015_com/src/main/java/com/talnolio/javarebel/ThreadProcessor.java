/*
 * Instruments java.lang.Thread so that stack traces from getStackTrace and getAllStackTraces are
 * filtered through StackTraceFilter. Two optional diagnostics log context class loader changes and
 * thread starts. A missing getStackTrace, getAllStackTraces or setContextClassLoader is skipped,
 * but start is looked up without that guard.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ThreadProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // Filter stack traces returned by Thread
    try {
      // Thread.getStackTrace()
      clazz.getDeclaredMethod("getStackTrace").instrument(new ThreadStackTraceEditor(this));
    } catch (NotFoundException ignored) {
    }

    // getAllStackTraces is edited by ThreadDumpEditor, which filters the result of each
    // dumpThreads call.
    try {
      clazz.getDeclaredMethod("getAllStackTraces").instrument(new ThreadDumpEditor(this));
    } catch (NotFoundException ignored) {
    }

    try {
      // Runs only when context class loader monitoring is on and the logger is enabled; both
      // values also form the caching key below.
      if (RebelFlags.isMonitorContextClassLoader() && LoggerFactory.getInstance().isEnabled()) {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // Each call logs the new loader's identity string and the current thread's name before the
        // loader is set.
        clazz.getDeclaredMethod("setContextClassLoader").insertBefore(
            "Logger log = LoggerFactory#getInstance();" +
            "log.log(\"Setting ContextClassLoader to '\" + MiscUtil#identityToString($1) + \"' on \" + Thread.currentThread().getName());"
        );
      }
    } catch (NotFoundException ignored) {
    }

    // Off unless rebel.monitor_new_thread is set. Nothing is logged before boot, and the new
    // Throwable records where start was called from.
    if (ConfigProperties.getBoolean("rebel.monitor_new_thread", false)) {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");

      clazz.getDeclaredMethod("start").insertBefore(
          "if (" + VmBooted.class.getName() + ".booted) {" +
          "  LoggerFactory#getInstance().info(\"Started new thread '{}' at:\", " +
               "getName(), new Throwable());" +
          "}"
      );
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // Bytecode is cached under the two values that decide whether setContextClassLoader is
    // instrumented.
    return CachingPolicy.keyOnFlags(RebelFlags.isMonitorContextClassLoader(), LoggerFactory.getInstance().isEnabled());
  }

}
