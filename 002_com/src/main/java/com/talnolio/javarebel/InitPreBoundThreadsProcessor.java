/*
 * Finds a declared method whose name starts with lambda$initPreBoundThreads$ and runs EqualsEditor
 * over it; a class with no such method is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InitPreBoundThreadsProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  
  public InitPreBoundThreadsProcessor() {
  }
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ct) throws Exception {
    CtMethod method = null;
    // The loop breaks at the first match in getDeclaredMethods order, so any further matching
    // lambdas are not instrumented.
    for (CtMethod m : ct.getDeclaredMethods()) {
      if (m.getName().startsWith("lambda$initPreBoundThreads$")) {
        method = m;
        break;
      }
    }
    if (method != null) {
      method.instrument(new EqualsEditor(this));
    }
  }
}
