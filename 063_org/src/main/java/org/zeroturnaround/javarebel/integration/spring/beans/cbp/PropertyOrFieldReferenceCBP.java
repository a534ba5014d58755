/*
 * Instruments the Spring expression node for property or field references. When it is evaluated
 * against a BeanExpressionContext whose factory implements JrDefaultListableBeanFactory, the
 * referenced name is recorded as a dependency of the active bean.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertyOrFieldReferenceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("getValueInternal");

    // The check only adds to the start of getValueInternal, so the original evaluation always runs
    // afterwards.
    m.insertBefore(
        "Object context = state.getRootContextObject().getValue();" +
        "if (context instanceof BeanExpressionContext) {" +
        "  ConfigurableBeanFactory factory = ((BeanExpressionContext) context).getBeanFactory();" +
        "  if (factory instanceof JrDefaultListableBeanFactory) {" +
        "    JrDefaultListableBeanFactory jrFactory = ((JrDefaultListableBeanFactory) factory); " +
        "    jrFactory.getReloader().getExpressionDependencyRegistry().registerBeanNameAsDependencyToActiveBean(this.name);" +
        "  }" +
        "}");
  }
}
