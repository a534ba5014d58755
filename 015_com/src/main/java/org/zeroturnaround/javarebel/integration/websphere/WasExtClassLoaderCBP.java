/*
 * Gives the extension class loader resource-source support: it becomes a ClassResourceSource,
 * registers itself with IntegrationFactory after each constructor that calls super, and gets three
 * resource methods that read through the superclass lookups.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WasExtClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ct.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ct.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate with this(...) are skipped; the chain ends in one that calls
      // super, so each instance is registered once, after its fields are set.
      if(c.callsSuper()) {
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
    }

    // super.findResource and super.findResources skip any overrides in this class, and
    // ResourceUtil adapts their results to the Resource types that ClassResourceSource returns.
    ct.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(super.findResource(name));" +
        "}", ct));

    ct.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", ct));

    ct.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(super.findResources(name));" +
        "}", ct));
  }
}
