package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds jrSetMethod(Object), so that a producer method bean can take the annotated method of the reloaded
 * declaring class.
 */
public class ProducerMethodCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField jrSetMethodField = JavassistUtil.getFirstExistingField(ctClass, "method");
    if (jrSetMethodField != null) {
      jrSetMethodField.setModifiers(jrSetMethodField.getModifiers() & ~Modifier.FINAL);
      ctClass.addMethod(CtNewMethod.make("public void jrSetMethod(Object value) {"
          + "  this." + jrSetMethodField.getName() + " = (" + jrSetMethodField.getType().getName() + ") value;"
          + "}", ctClass));
    }
  }
}
