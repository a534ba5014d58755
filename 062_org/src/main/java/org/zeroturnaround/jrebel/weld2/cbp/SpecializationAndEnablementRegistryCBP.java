package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrSpecializationAndEnablementRegistry: resolves the beans a bean specializes afresh, after
 * dropping the cached answer.
 */
public class SpecializationAndEnablementRegistryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry"));
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrResolveSpecializedBeans(Object bean) {"
        + "  this.specializedBeans.invalidate(bean);"
        + "  return resolveSpecializedBeans((javax.enterprise.inject.spi.Bean) bean);"
        + "}", ctClass));
  }
}
