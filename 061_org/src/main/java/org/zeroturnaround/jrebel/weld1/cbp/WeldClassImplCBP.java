package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops the final modifier of WeldClassImpl's member sets, so that the fields, methods and constructors of
 * a reloaded class can be read again into the existing instance.
 */
public class WeldClassImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
    }
  }
}
