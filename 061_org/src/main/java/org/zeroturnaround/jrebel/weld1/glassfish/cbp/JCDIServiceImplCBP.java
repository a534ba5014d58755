package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps (weakly) the objects that GlassFish's JCDI service injects, so that they can be injected again
 * after a reload (jrGetInjectedInstances()).
 */
public class JCDIServiceImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private final java.util.Set _jrInjected = "
        + "org.zeroturnaround.javarebel.integration.util.WeakUtil.createWeakIdentityHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrGetInjectedInstances() {"
        + "  synchronized (_jrInjected) { return new java.util.HashSet(_jrInjected); }"
        + "}", ctClass));
    CtMethod injectEEFrameworkMethod = JavassistUtil.getDeclaredMethod(ctClass, "injectEEFramework");
    if (injectEEFrameworkMethod != null) {
      injectEEFrameworkMethod.insertAfter("if ($1 != null) { synchronized (_jrInjected) { _jrInjected.add($1); } }");
    }
  }
}
