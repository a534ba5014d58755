/*
 * Applies one shared InternalFindCallEditor to every declared findResourceInternal and
 * findClassInternal method, so the transform calls in either are wrapped by the reload monitor.
 * Sharing one editor works because it holds no state beyond the processor reference.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InternalFindProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // findResourceInternal
    InternalFindCallEditor editor = new InternalFindCallEditor(this);
    CtMethod[] methods = ctClass.getDeclaredMethods("findResourceInternal");
    for (CtMethod m : methods) {
      m.instrument(editor);
    }
    CtMethod[] classMethods = ctClass.getDeclaredMethods("findClassInternal");
    for (CtMethod m : classMethods) {
      m.instrument(editor);
    }
  }
}
