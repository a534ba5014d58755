package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrEnhancedAnnotatedType: hasChanged() asks the slim type it was made from, and getLatest()
 * makes a new enhanced type from the slim type's latest version.
 */
public class EnhancedAnnotatedTypeImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType"));
    ctClass.addField(CtField.make("private org.jboss.weld.resources.ClassTransformer _jrClassTransformer;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.getSignature().contains("ClassTransformer")) {
        c.insertAfter("_jrClassTransformer = $4;");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() {"
        + "  return slim() instanceof org.jboss.weld.annotated.slim.JrSlimAnnotatedType"
        + "      && ((org.jboss.weld.annotated.slim.JrSlimAnnotatedType) slim()).hasChanged();"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType getLatest() {"
        + "  if (!hasChanged() || _jrClassTransformer == null) return this;"
        + "  return _jrClassTransformer.getEnhancedAnnotatedType(((org.jboss.weld.annotated.slim.JrSlimAnnotatedType) slim()).getLatest());"
        + "}", ctClass));
  }
}
