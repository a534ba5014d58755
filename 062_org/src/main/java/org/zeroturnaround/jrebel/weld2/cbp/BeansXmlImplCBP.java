package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrBeansXml: the enabled alternatives, decorators and interceptors of a beans.xml as class
 * names, which the archive changes compare to find what a beans.xml edit changed.
 */
public class BeansXmlImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrBeansXml"));
    for (String name : new String[] { "EnabledAlternativeStereotypes", "EnabledAlternativeClasses", "EnabledDecorators", "EnabledInterceptors" }) {
      ctClass.addMethod(CtNewMethod.make("public java.util.List jrGet" + name + "() {"
          + "  java.util.List result = new java.util.ArrayList();"
          + "  for (java.util.Iterator i = get" + name + "().iterator(); i.hasNext(); ) {"
          + "    result.add(((org.jboss.weld.bootstrap.spi.Metadata) i.next()).getValue());"
          + "  }"
          + "  return result;"
          + "}", ctClass));
    }
  }
}
