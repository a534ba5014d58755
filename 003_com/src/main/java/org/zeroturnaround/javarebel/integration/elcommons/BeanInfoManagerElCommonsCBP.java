/*
 * Replaces the body of the EL bean-info manager's getProperty so that a name missing from the
 * cached property map forces a rebuild. The manager is marked uninitialized, the bean class is
 * flushed from the Introspector cache, and initialization runs again before the map is read a
 * second time. Classes lacking this method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerElCommonsCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    Object o = null;

    try {
      ctClass.getMethod("getProperty",
          "(Ljava/lang/String;Lorg/apache/commons/el/Logger;)Lorg/apache/commons/el/BeanInfoProperty;").setBody(
      "{ " +
      "checkInitialized($2);" +
      "org.apache.commons.el.BeanInfoProperty beanInfoProperty = (org.apache.commons.el.BeanInfoProperty) mPropertyByName.get($1);" +
      "if (beanInfoProperty == null) {" +
      "    mInitialized = false;" +
      "    java.beans.Introspector.flushFromCaches(mBeanClass);" +
      "    this.checkInitialized($2);" +
      "} " +
      "return (org.apache.commons.el.BeanInfoProperty) mPropertyByName.get($1); }");
    } catch (NotFoundException e) {}
  }
}
