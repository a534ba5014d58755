/*
 * Adds the synchronized modifier to the loaded class's getFactoryClass, so calls to it run one at
 * a time on its monitor. A class without that method is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jsf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes FactoryFinder.getFactoryClass synchronized.
 */
public class FacesFactoryFinderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getFactoryClass");
      // OR-ing keeps the existing modifiers, such as static or public, and only sets the
      // synchronized bit.
      m.setModifiers(m.getModifiers() | Modifier.SYNCHRONIZED);
    } catch (NotFoundException e) {
      // nothing to patch when the method is absent
    }
  }
}
