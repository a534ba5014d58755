package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rewrites a thread class so that stack traces it hands out pass through StackTraceFilter. When
 * the feature is on, it also logs context class loader changes.
 */
public class ThreadStackTraceProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    try {
      // Each hook is tried on its own. A missing method skips only that hook, not the ones after
      // it.
      CtMethod method = clazz.getDeclaredMethod("getStackTrace");
      method.instrument(new StackTraceCallEditor(this));
    }
    catch (NotFoundException e) {
      // Ignore. Class does not have method getStackTrace().
    }
    
    try {
      CtMethod method = clazz.getDeclaredMethod("getAllStackTraces");
      method.instrument(new AllStackTracesCallEditor(this));
    }
    catch (NotFoundException e) {
      // Ignore. Class does not have method getAllStackTraces().
    }    
    
    try {
      // Log context class loader changes when the feature is enabled and logging is on
      if (FeatureFlags.isMonitorContextClassLoader() && LoggerFactory.getInstance().isEnabled()) {
        // The inserted source names Logger, LoggerFactory and MiscUtil without their packages, so
        // both packages must be imported before it is compiled.
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");
        CtMethod method = clazz.getDeclaredMethod("setContextClassLoader");
        String code = "" +
          "Logger log = LoggerFactory#getInstance();" +
          "log.log(\"Setting ContextClassLoader to '\" + MiscUtil#identityToString($1) + \"' on \" + Thread.currentThread().getName());"
        ;
        // Inserted before the body, so the change is logged even if the method later throws.
        method.insertBefore(code);
      }
    }
    catch (NotFoundException e) {
      // Ignore. Class does not have method setContextClassLoader().
    }    
  }

}
