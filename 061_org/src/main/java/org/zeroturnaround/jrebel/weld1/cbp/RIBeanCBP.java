package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds jrSetId(Object), so that a reloaded bean can take the id computed for its new definition.
 */
public class RIBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField jrSetIdField = JavassistUtil.getFirstExistingField(ctClass, "id");
    if (jrSetIdField != null) {
      jrSetIdField.setModifiers(jrSetIdField.getModifiers() & ~Modifier.FINAL);
      ctClass.addMethod(CtNewMethod.make("public void jrSetId(Object value) {"
          + "  this." + jrSetIdField.getName() + " = (" + jrSetIdField.getType().getName() + ") value;"
          + "}", ctClass));
    }
  }
}
