/*
 * Patches the processed class's declared prepare method so that it returns null at once when
 * ReloaderFactory's reloader reports its first argument as a reloadable class.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AccessorInjectorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod prepareMethod = ctClass.getDeclaredMethod("prepare");
    String evaluate = "{"
            +         "  if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass($1))"
            +         "    return null;"
            +         "}";

    // insertBefore puts the check at the start of prepare, so $1 is the first parameter exactly as
    // the caller passed it.
    prepareMethod.insertBefore(evaluate);
  }

}
