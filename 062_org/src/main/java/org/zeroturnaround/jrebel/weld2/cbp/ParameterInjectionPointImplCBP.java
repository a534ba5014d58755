package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrParameterInjectionPointImpl: gives out the bean cached for the parameter, which a reload
 * checks against the bean's new definition.
 */
public class ParameterInjectionPointImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrParameterInjectionPointImpl"));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetCachedBean() { return this.cachedBean; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.lang.reflect.Member getMember() { return delegate().getMember(); }", ctClass));
  }
}
