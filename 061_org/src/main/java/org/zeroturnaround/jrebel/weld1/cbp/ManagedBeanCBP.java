package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps (weakly) the instances that a managed bean creates, so that they can be injected again after a
 * reload (jrGetInstances()).
 */
public class ManagedBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private final java.util.Set _jrInstances = "
        + "org.zeroturnaround.javarebel.integration.util.WeakUtil.createWeakIdentityHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrGetInstances() {"
        + "  synchronized (_jrInstances) { return new java.util.HashSet(_jrInstances); }"
        + "}", ctClass));
    CtMethod createMethod = JavassistUtil.getDeclaredMethod(ctClass, "create");
    if (createMethod != null) {
      createMethod.insertAfter("if ($_ != null) { synchronized (_jrInstances) { _jrInstances.add($_); } }");
    }
  }
}
