/*
 * Rewrites a class's `prepare` method so that it returns `null` straight away when its first
 * argument is a class the reloader reports as reloadable. Any other argument runs the original
 * body.
 */
package org.zeroturnaround.javarebel.integration.jaxb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

// AccessorInjector.prepare: skip accessor injection for reloadable classes
public class AccessorInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Classes without a declared `prepare` are left unchanged, so this processor can be applied
    // without first checking for that method.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "prepare"))
      return;
    CtMethod method = ctClass.getDeclaredMethod("prepare");
    method.insertBefore("if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass($1)) {" + "  return null;" + "}");
  }
}
