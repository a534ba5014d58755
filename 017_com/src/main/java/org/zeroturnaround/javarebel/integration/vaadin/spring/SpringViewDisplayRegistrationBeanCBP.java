/*
 * Makes a registration bean class implement JrSpringViewDisplayRegistrationBean. It adds the
 * interface and, where they are missing, getters that return the class's beanClass and beanName
 * fields.
 */
package org.zeroturnaround.javarebel.integration.vaadin.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SpringViewDisplayRegistrationBeanCBP extends JavassistClassBytecodeProcessor {

  static Class class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The interface is added unconditionally, so both getters must exist afterwards, either
    // already declared or generated below.
    cc.addInterface(pool.get((class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean == null ? (class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean = classForName("org.zeroturnaround.javarebel.integration.vaadin.spring.JrSpringViewDisplayRegistrationBean")) : class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean).getName()));
    // Each getter is generated only when hasDeclaredMethod reports none of that name, because
    // adding a duplicate would fail. The generated body compiles only if the target declares the
    // field it returns.
    if (!JavassistUtil.hasDeclaredMethod(cc, "getBeanClass")) {
      cc.addMethod(CtNewMethod.make("public Class getBeanClass() {"
          + "  return beanClass;"
          + "}", cc));
    }
    if (!JavassistUtil.hasDeclaredMethod(cc, "getBeanName")) {
      cc.addMethod(CtNewMethod.make("public String getBeanName() {"
          + "  return beanName;"
          + "}", cc));
    }
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
