package org.zeroturnaround.javarebel.integration.jsf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <p>
 * FacesFactoryFinderCBP makes the getFactoryClass method synchronized.
 */
public class FacesFactoryFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      // A missing getFactoryClass is not an error; the class is left as is. The flag makes callers
      // serialize on the method's monitor.
      CtMethod method = ctClass.getDeclaredMethod("getFactoryClass");
      // 0x20 is the synchronized flag
      method.setModifiers(method.getModifiers() | 0x20);
    } catch (NotFoundException e) {
      // method not present, nothing to change
    }
  }
}
