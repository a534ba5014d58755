/*
 * Rewrites the modifiers of up to three named fields so they can be reassigned and their new
 * values are seen by other threads. A name the class does not declare is skipped, so classes with
 * only some of these fields are still processed.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProxyConstructorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // make fields non-final and volatile
    String[] names = { "injectionPoint", "callbacks", "methodInterceptors" };
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      try {
        CtField field = ctClass.getDeclaredField(name);
        // & binds tighter than |, so final is cleared first and volatile is then set. Example:
        // private final is 0x12; & ~0x10 gives 0x02, and | 0x40 gives 0x42, which is private
        // volatile.
        field.setModifiers(field.getModifiers() & ~Modifier.FINAL | Modifier.VOLATILE);
      }
      catch (NotFoundException nfe) {
        // ok
      }
    }
  }

}
