/*
 * Replaces getProperty in the JSTL language bean-info manager so that a name missing from the
 * cached property map triggers a rebuild. It clears the initialized flag, flushes the bean class
 * from the Introspector cache and reinitializes before the map is read again.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerStandardLangCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    Object o = null;

    // getMethod throws NotFoundException when the signature is absent, and the empty catch lets
    // such a class pass through unchanged.
    try {
      ctClass.getMethod("getProperty",
          "(Ljava/lang/String;Lorg/apache/taglibs/standard/lang/jstl/Logger;)Lorg/apache/taglibs/standard/lang/jstl/BeanInfoProperty;").setBody(
      "{ " +
      "checkInitialized($2);" +
      "org.apache.taglibs.standard.lang.jstl.BeanInfoProperty beanInfoProperty = (org.apache.taglibs.standard.lang.jstl.BeanInfoProperty) mPropertyByName.get($1);" +
      "if (beanInfoProperty == null) {" +
      "    mInitialized = false;" +
      "    java.beans.Introspector.flushFromCaches(mBeanClass);" +
      "    this.checkInitialized($2);" +
      "} " +
      "return (org.apache.taglibs.standard.lang.jstl.BeanInfoProperty) mPropertyByName.get($1); }");
    } catch (NotFoundException e) {}
  }
}
