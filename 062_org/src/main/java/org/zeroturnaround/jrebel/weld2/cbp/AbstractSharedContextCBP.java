package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrAbstractSharedContext: gives the shared (application or singleton) context's bean store
 * to the reloader, which drops the cached instances of reloaded producers from it.
 */
public class AbstractSharedContextCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrAbstractSharedContext"));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.weld.JrBeanStore jrGetBeanStore() {"
        + "  return (org.zeroturnaround.javarebel.weld.JrBeanStore) getBeanStore();"
        + "}", ctClass));
  }
}
