package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds jrSetWeldAnnotated(Object), so that a reload can give an existing class bean the annotated class
 * built from the new class version.
 */
public class AbstractClassBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField jrSetWeldAnnotatedField = JavassistUtil.getFirstExistingField(ctClass, "annotatedItem", "annotatedType");
    if (jrSetWeldAnnotatedField != null) {
      jrSetWeldAnnotatedField.setModifiers(jrSetWeldAnnotatedField.getModifiers() & ~Modifier.FINAL);
      ctClass.addMethod(CtNewMethod.make("public void jrSetWeldAnnotated(Object value) {"
          + "  this." + jrSetWeldAnnotatedField.getName() + " = (" + jrSetWeldAnnotatedField.getType().getName() + ") value;"
          + "}", ctClass));
    }
  }
}
