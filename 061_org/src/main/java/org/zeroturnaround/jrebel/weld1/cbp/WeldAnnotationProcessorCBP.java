package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps (weakly) the objects that Tomcat hands to Weld for injection, so that they can be injected again
 * after a reload (jrGetInjectedInstances()).
 */
public class WeldAnnotationProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private final java.util.Set _jrInjected = "
        + "org.zeroturnaround.javarebel.integration.util.WeakUtil.createWeakIdentityHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrGetInjectedInstances() {"
        + "  synchronized (_jrInjected) { return new java.util.HashSet(_jrInjected); }"
        + "}", ctClass));
    CtMethod processAnnotationsMethod = JavassistUtil.getDeclaredMethod(ctClass, "processAnnotations");
    if (processAnnotationsMethod != null) {
      processAnnotationsMethod.insertAfter("if ($1 != null) { synchronized (_jrInjected) { _jrInjected.add($1); } }");
    }
  }
}
