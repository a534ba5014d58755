package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops the final modifier of the event's fields, so that a rescan can fire it for a reloaded producer.
 */
public class ProcessProducerImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
    }
  }
}
